package be.dradenia.telin.datastructure;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multiset: a map from each element to the number of times it occurs. Elements keep their
 * insertion order, null is allowed as an element, and two multisets are equal when they hold the
 * same elements with the same counts. An absent element has count 0.
 *
 * @param <T> the element type
 */
public class Multiset<T> extends LinkedHashMap<T, Integer> {

	public Multiset() {
		super();
	}

	/**
	 * Creates a copy of the given multiset. Later changes to either one are not seen by the other.
	 */
	public Multiset(Multiset<T> multiset) {
		super(multiset);
	}

	/**
	 * Returns the count of the given element, 0 when it is absent.
	 */
	@Override
	public Integer get(Object element) {
		Integer count = super.get(element);
		return count == null ? 0 : count;
	}

	/**
	 * Adds one occurrence of the given element.
	 */
	public void add(T element) {
		add(element, 1);
	}

	/**
	 * Adds the given number of occurrences of the element.
	 */
	public void add(T element, int count) {
		put(element, get(element) + count);
	}

	/**
	 * Returns the total number of occurrences, the sum of all counts.
	 */
	public int cardinality() {
		int cardinality = 0;
		for (Integer count : values())
			cardinality += count;
		return cardinality;
	}

	/**
	 * Returns the highest count, 0 for an empty multiset.
	 */
	public int maximum() {
		int maximum = 0;
		for (Integer count : values())
			maximum = Math.max(maximum, count);
		return maximum;
	}

	/**
	 * Returns a new multiset holding each element with the highest of its two counts.
	 */
	public Multiset<T> union(Multiset<T> other) {
		Multiset<T> union = new Multiset<T>(this);
		for (Map.Entry<T, Integer> entry : other.entrySet())
			union.put(entry.getKey(), Math.max(get(entry.getKey()), entry.getValue()));
		return union;
	}

	/**
	 * Returns a new multiset holding the elements of both, each with the lowest of its two counts.
	 */
	public Multiset<T> intersection(Multiset<T> other) {
		Multiset<T> intersection = new Multiset<T>();
		for (Map.Entry<T, Integer> entry : entrySet()) {
			int count = Math.min(entry.getValue(), other.get(entry.getKey()));
			if (count > 0)
				intersection.put(entry.getKey(), count);
		}
		return intersection;
	}

	/**
	 * Returns a new multiset holding each element of this one with its count lowered by its count
	 * in the other; elements whose count drops to 0 or below are left out.
	 */
	public Multiset<T> minus(Multiset<T> other) {
		Multiset<T> difference = new Multiset<T>();
		for (Map.Entry<T, Integer> entry : entrySet()) {
			int count = entry.getValue() - other.get(entry.getKey());
			if (count > 0)
				difference.put(entry.getKey(), count);
		}
		return difference;
	}

	/**
	 * Returns a new multiset holding each element with the sum of its two counts.
	 */
	public Multiset<T> sum(Multiset<T> other) {
		Multiset<T> sum = new Multiset<T>(this);
		for (Map.Entry<T, Integer> entry : other.entrySet())
			sum.add(entry.getKey(), entry.getValue());
		return sum;
	}

	/**
	 * Returns a new multiset holding once each element that occurs at least k times.
	 */
	public Multiset<T> multiplicityCut(int k) {
		Multiset<T> cut = new Multiset<T>();
		for (Map.Entry<T, Integer> entry : entrySet()) {
			if (entry.getValue() >= k)
				cut.put(entry.getKey(), 1);
		}
		return cut;
	}
}
