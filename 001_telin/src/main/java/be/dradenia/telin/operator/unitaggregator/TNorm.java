/*
 * Abstract base for the two-argument combiners; it declares no members of its own.
 */
package be.dradenia.telin.operator.unitaggregator;

import be.dradenia.telin.operator.AssociativeAggregator;

public abstract class TNorm extends AssociativeAggregator<Double> {
}
