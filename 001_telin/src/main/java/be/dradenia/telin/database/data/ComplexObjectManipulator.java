package be.dradenia.telin.database.data;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manipulation of ComplexObjects and collections/sets thereof.
 * TODO: All values are projected to 'attribute' values ! For having it in any
 * other shape, this code must be changed. (e.g. to a Row-class / a 'real' Set)
 *
 */
public class ComplexObjectManipulator {

    /**
     * Returns a new object holding only the given attributes. Each attribute is put even when
     * record lacks it, with whatever record.get returns.
     */
    public static ComplexObject project(ComplexObject record, Collection<String> attributes) {
        ComplexObject projectedComplexObject;
        projectedComplexObject = new ComplexObject();
        for (String attribute : attributes) {
            projectedComplexObject.put(attribute, record.get(attribute));
        }
        return projectedComplexObject;

    }

    public static Object project(ComplexObject record, String attribute) {
        return record.get(attribute);
    }

    /**
     * Only for attributes that make there entrance once in the Set ('a Set')
     * semantics of the set
     *
     * @param records
     * @param attribute
     * @return
     */
    public static Set project(Collection<ComplexObject> records, String attribute) {
        // A HashSet, so equal values from different records collapse into one and order is lost.
        Set projection = new HashSet();
        for (ComplexObject r : records) {
            projection.add(r.get(attribute));
        }
        return projection;
    }

    /**
     * For non-key attributes, or any other case where a projection needs to
     * contain all elements.
     *
     * @param records
     * @param attribute
     * @return
     */
    public static List projectWithDuplicates(Collection<ComplexObject> records, String attribute) {
        // Keeps one entry per record in iteration order, duplicates included.
        List projection = new ArrayList();
        for (ComplexObject r : records) {
            projection.add(r.get(attribute));
        }
        return projection;
    }
}
