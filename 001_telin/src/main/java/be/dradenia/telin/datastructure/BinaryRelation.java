package be.dradenia.telin.datastructure;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A binary relation stored as a set of ordered pairs (a, b). As an order relation the pair (a, b)
 * means that a ranks above b. Pairs are added as Map.Entry objects, e.g.
 * <code>relation.add(new AbstractMap.SimpleEntry&lt;T, T&gt;(a, b))</code>.
 *
 * @param <T> the type of the related values
 */
public class BinaryRelation<T> extends HashSet<Map.Entry<T, T>> {

	public BinaryRelation() {
		super();
	}

	/**
	 * Returns true if the pair (a, b) is in this relation.
	 */
	public boolean contains(T a, T b) {
		return contains(new AbstractMap.SimpleImmutableEntry<T, T>(a, b));
	}
}
