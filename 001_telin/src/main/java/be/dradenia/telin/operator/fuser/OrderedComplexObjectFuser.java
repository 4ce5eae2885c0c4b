/*
 * Picks one ComplexObject from a multiset by ordering the objects on the value stored under
 * sortKey. The inherited OrderedFuser.fuse expands multiplicities, drops null objects, sorts with
 * getComparator and returns the first, middle or last element according to fuseMode. Objects with
 * no value under the key sort after all objects that have one.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of OrderedFuser that
 * compares ComplexObject values using a specific key.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderedComplexObjectFuser")
@XmlRootElement(name = "OrderedComplexObjectFuser")
@Preservative
@Idempotent
public class OrderedComplexObjectFuser extends OrderedFuser<ComplexObject> {
    @XmlAttribute(name = "sortKey")
    private String sortKey;

    public OrderedComplexObjectFuser(String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * XmlAdapter needs a default constructor
     */
    public OrderedComplexObjectFuser() {
        this.sortKey = "";
    }

    /**
     * @return the sortKey
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * @param sortKey the sortKey to set
     */
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public Comparator<ComplexObject> getComparator() {
        return new Comparator<ComplexObject>() {
            @Override
            public int compare(ComplexObject o1, ComplexObject o2) {
                // The values are cast to Comparable, so a value under sortKey that is not
                // Comparable throws ClassCastException, and two keys of unrelated types can also
                // fail inside compareTo.
                Comparable key1 = (Comparable) o1.get(sortKey);
                Comparable key2 = (Comparable) o2.get(sortKey);
                // Null keys sort last. With keys 3, null, 1 the order becomes 1, 3, null, so FIRST
                // gives the 1-key object, MIDDLE takes index min(3/2, 2) = 1 and gives the 3-key
                // object, and LAST gives the null-keyed one.
                if (key1 == null && key2 != null) {
                    return 1;
                }
                else if (key1 != null && key2 == null) {
                    return -1;
                }
                else if (key1 == null && key2 == null) {
                    return 0;
                }
                else {
                    return key1.compareTo(key2);
                }
            }
        };
    }

    @Override
    public Fuser<ComplexObject> copy() {
        // This constructor leaves the inherited default mode of FIRST, so the mode is copied
        // explicitly on the next line.
        OrderedComplexObjectFuser copy = new OrderedComplexObjectFuser(this.sortKey);
        copy.setFuseMode(this.fuseMode);
        return copy;
    }
}
