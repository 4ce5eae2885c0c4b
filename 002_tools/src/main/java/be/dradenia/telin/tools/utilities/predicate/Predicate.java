/*
 * Marker interface with no methods, implemented by the simple predicate and the aggregators alike.
 */
package be.dradenia.telin.tools.utilities.predicate;

public interface Predicate {
}
