package be.dradenia.telin.operator.metrics;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Metric;

/**
 * A distance between two multisets
 *
 * @param <T> the value type
 */
public abstract class MultisetDistance<T> extends Metric<Double, Multiset<T>> {
}
