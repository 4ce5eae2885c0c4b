/*
 * Aggregator subtype that declares no members and differs from its sibling only by type.
 */
package be.dradenia.telin.tools.utilities.predicate;

public class OrAggregator extends Aggregator {
}
