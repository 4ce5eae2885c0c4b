/*
 * Scores two multisets by the size of their intersection divided by the size of their union,
 * giving 1.0 for equal non-empty multisets and 0.0 when they share nothing.
 */
package be.dradenia.telin.operator.unitmatcher;

import be.dradenia.telin.datastructure.Multiset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This strategy calculates the Jaccard-similarity index
 *
 * @param <T> the element type of the compared multisets
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "JaccardSimilarity")
@XmlRootElement(name = "JaccardSimilarity")
public class JaccardSimilarity<T> extends MultisetSimilarity<T> {

    @Override
    public Double compare(Multiset<T> multiset1, Multiset<T> multiset2) {
        Multiset<T> intersection = multiset1.intersection(multiset2);
        Multiset<T> union = multiset1.union(multiset2);

        // The casts force floating-point division, so an intersection of 2 over a union of 4 gives
        // 0.5 rather than 0. If both multisets are empty, the union size is zero and the result is
        // NaN.
        double similarity = (double) intersection.cardinality() / (double) union.cardinality();

        return similarity;
    }
}
