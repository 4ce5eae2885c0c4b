/*
 * Chooses one multiset from a multiset of multisets by ranking the candidates on cardinality.
 * OrderedFuser.fuse sorts them with this comparator and returns the smallest, middle or largest
 * candidate according to fuseMode.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of OrderedFuser that
 * compares multisets based on their cardinality.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderedMultisetFuser")
@XmlRootElement(name = "OrderedMultisetFuser")
@Preservative
@Bounded
@Idempotent
public class OrderedMultisetFuser<T> extends OrderedFuser<Multiset<T>> {


    public OrderedMultisetFuser(String fuseMode) {
        super(fuseMode);
    }

    /**
     * XmlAdapter needs a default constructor
     */
    public OrderedMultisetFuser() {
    }


    @Override
    public Comparator<Multiset<T>> getComparator() {
        return new Comparator<Multiset<T>>() {
            @Override
            public int compare(Multiset<T> o1, Multiset<T> o2) {
                // Only sizes are compared, not contents. Distinct multisets of equal size
                // therefore tie and keep their key-iteration order, because Collections.sort is
                // stable. For sizes 2, 5, 3, MIDDLE returns the size-3 multiset.
                Integer cardinality1 = o1.cardinality();
                Integer cardinality2 = o2.cardinality();
                return cardinality1.compareTo(cardinality2);
            }
        };
    }

    @Override
    public Fuser<Multiset<T>> copy() {
        // fuseMode is the only state this class carries.
        return new OrderedMultisetFuser<T>(this.fuseMode);
    }
}
