/*
 * Aggregator subtype that declares no members, so its only state is the inherited predicate list.
 */
package be.dradenia.telin.tools.utilities.predicate;

public class AndAggregator extends Aggregator {
}
