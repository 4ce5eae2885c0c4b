package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This abstract class is a general class for fusers that
 * compare values according to some order given by a Comparator
 * The abstract getComparator method determines the actual order, and three
 * modes of determining the fused value are supported:
 *     FIRST: return the first element of the ordered set
 *     MIDDLE: return the middle element of the ordered set
 *     LAST: return the last element of the ordered set
 * Note that that for certain values the Comparator might yield ties; the order
 * of the set will then be determined by the initial ordering of Multiset.
 *
 */
@Idempotent
@Preservative
public abstract class OrderedFuser<T> extends Fuser<T> {
    /**
     * Modes are matched by exact, case-sensitive string, and any other value behaves like LAST.
     */
    public static final String FIRST = "FIRST";
    public static final String MIDDLE = "MIDDLE";
    public static final String LAST = "LAST";
    
    protected String fuseMode;

    /**
     * Default constructor sets fuseMode to FIRST
     */
    public OrderedFuser() {
        this(FIRST);
    }

    public OrderedFuser(String fuseMode) {
        this.fuseMode = fuseMode;
    }


    /**
     * Fuse a set of values using their underlying order from abstract method
     * getComparator, and the fuseMode
     * @param objects A set of objects
     * @return One of the values from the set
     */
    @Override
    public T fuse(Multiset<T> objects) {
        ArrayList<T> orderedObjects = new ArrayList<T>();
        // Each object is added once per occurrence, so multiplicity weights the MIDDLE choice.
        // Nulls are dropped.
        for (T object : objects.keySet()) {
            for (int i = 0; i < objects.get(object); i++) {
                if (object != null)
                    orderedObjects.add(object);
            }
        }
        // Collections.sort is stable, so values the comparator ties keep their key iteration
        // order.
        Collections.sort(orderedObjects, getComparator());
        
        // Empty or all-null input returns null.
        if (!orderedObjects.isEmpty()) {
            switch (fuseMode) {
                case OrderedFuser.FIRST:
                    return orderedObjects.get(0);
                case OrderedFuser.MIDDLE:
                    int size = orderedObjects.size();
                    // Example: {a:1, b:3} sorts to [a, b, b, b], and size 4 gives index 2, which
                    // is b.
                    return orderedObjects.get(Math.min(size /2, size - 1));
                default: //catches LAST
                    return orderedObjects.get(orderedObjects.size() - 1);
            }
        }
        else
            return null;
    }

    /**
     * @return the fuseMode
     */
    public String getFuseMode() {
        return fuseMode;
    }

    /**
     * @param fuseMode the fuseMode to set
     */
    public void setFuseMode(String fuseMode) {
        this.fuseMode = fuseMode;
    }

    public abstract Comparator<T> getComparator();

    @Override
    public Fuser<T> copy() {
        return null;
    }
}
