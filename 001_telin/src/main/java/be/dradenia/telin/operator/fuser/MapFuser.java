/*
 * Supplies OrderedFuser with an ordering of values taken from a caller-given map that assigns each
 * value a Comparable rank; the optional fuse mode string is passed up to OrderedFuser.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.operator.Fuser;

import java.util.Comparator;
import java.util.HashMap;

public class MapFuser<T> extends OrderedFuser<T> {

    private HashMap<T, Comparable> mapping;

    public MapFuser(HashMap<T, Comparable> mapping) {
        this.mapping = mapping;
    }

    public MapFuser(HashMap<T, Comparable> mapping, String fuseMode) {
        super(fuseMode);
        this.mapping = mapping;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Comparator<T> getComparator() {
        return new Comparator<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(T o1, T o2) {
                // Equal values compare as 0 before the map is consulted; otherwise the rank
                // comparison is negated, so the higher rank sorts first: ranks 5 and 2 give a
                // negative result. Each compared value needs an entry in mapping.
                if (o1.equals(o2))
                    return 0;
                else {
                    return -1
                            * mapping.get(o1).compareTo(mapping.get(o2));
                }
            }
        };
    }

    public HashMap<T, Comparable> getMapping() {
        return mapping;
    }

    public void setMapping(HashMap<T, Comparable> mapping) {
        this.mapping = mapping;
    }

    @Override
    public Fuser<T> copy() {
        // Copies the map itself but shares its keys and rank objects.
        return new MapFuser<T>(new HashMap<T, Comparable>(mapping), fuseMode);
    }

}
