package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.operator.Fuser;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of OrderedFuser that
 * compares values using natural order, specified by compareTo of the
 * Comparable interface.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NaturalOrderedFuser")
@XmlRootElement(name = "NaturalOrderedFuser")
public class NaturalOrderedFuser extends OrderedFuser<Comparable> {

    /**
     * XmlAdapter needs a default constructor
     */
    public NaturalOrderedFuser() {
    }

    public NaturalOrderedFuser(String fuseMode) {
        super(fuseMode);
    }

    @Override
    public Comparator<Comparable> getComparator() {
        return new Comparator<Comparable>() {
            @Override
            public int compare(Comparable o1, Comparable o2) {
                // Elements must be mutually comparable, else compareTo may throw
                // ClassCastException. Nulls never arrive from OrderedFuser.fuse, which drops them
                // before sorting.
                return o1.compareTo(o2);
            }
        };
    }

    @Override
    public Fuser<Comparable> copy() {
        // The copy keeps the fuse mode.
        return new NaturalOrderedFuser(this.fuseMode);
    }
}
