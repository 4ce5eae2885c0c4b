/*
 * Predicate implementation with no members, which can sit as a leaf in an aggregator's list.
 */
package be.dradenia.telin.tools.utilities.predicate;

public class SimplePredicate implements Predicate {
}
