/*
 * Predicate that stores one Aggregator, which can in turn hold further predicates as a nested
 * tree.
 */
package be.dradenia.telin.tools.utilities.predicate;

public class ComplexPredicate implements Predicate {
    private Aggregator root;
}
