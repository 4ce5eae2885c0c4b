/*
 * Keeps a replaceable universe set and leaves to subclasses how each given subset is mapped to a
 * number.
 */
package be.dradenia.telin.operator;

import java.util.HashSet;
import java.util.Set;

public abstract class DiscreteFuzzyMeasure<T>   {
	
	protected HashSet<T> universe;
	
	public HashSet<T> getUniverse() {
		return universe;
	}

	public void setUniverse(HashSet<T> universe) {
		this.universe = universe;
	}

	public abstract double evaluate(Set<T> set);
}
