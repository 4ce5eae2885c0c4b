/*
 * Folds the distinct source multisets into one by repeated Multiset.union, starting from an empty
 * multiset, so an empty sources multiset yields an empty result.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Fuser takes the union of the multisets in sources.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "UnionFuser")
@XmlRootElement(name = "UnionFuser")
@Bounded
@Idempotent
public class UnionFuser<T> extends Fuser<Multiset<T>> {
    @Override
    public Multiset<T> fuse(Multiset<Multiset<T>> sources) {
        Multiset<T> union = new Multiset<T>();
        // Only keySet is walked, so a source that occurs several times in sources is unioned just
        // once.
        Iterator<Multiset<T>> sourceIterator = sources.keySet().iterator();
        while (sourceIterator.hasNext()) {
            Multiset<T> source = sourceIterator.next();
            // The result of union is reassigned on each pass, so after each step the accumulator
            // holds the union of all sources seen so far.
            union = union.union(source);
        }
        return union;
    }

    @Override
    public Fuser<Multiset<T>> copy() {
        return new UnionFuser<T>();
    }
}
