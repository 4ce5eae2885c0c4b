/*
 * Measures how far apart two multisets are by adding up, for each element of their union, the
 * absolute difference of its two counts, and returns the sum as a double.
 */
package be.dradenia.telin.operator.metrics;

import be.dradenia.telin.datastructure.Multiset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Manhattan distance for multisets
 *
 * @param <T> the value type
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MultisetManhattanDistance")
@XmlRootElement(name = "MultisetManhattanDistance")
public class MultisetManhattanDistance<T> extends MultisetDistance<T> {
    @Override
    public Double distance(Multiset<T> o1, Multiset<T> o2) {
        double distance = 0;
        Multiset<T> union = o1.union(o2);
        for (T t : union.keySet()) {
            // For {a:2, b:1} and {a:1, b:3}, the sum is |2-1| + |1-3| = 3.
            distance += (double) Math.abs(o1.get(t) - o2.get(t));
        }
        return distance;
    }
}
