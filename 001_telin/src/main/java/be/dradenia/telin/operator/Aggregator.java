package be.dradenia.telin.operator;

import java.util.List;

/**
 * An abstract base class for the definition of an aggregator function. 
 * 
 * The aggregator function has as basic property that it takes a list of n elements (n >= 0) and returns a single element.
 *
 */
public abstract class Aggregator<T extends Comparable> {

	/**
	 * Method that calculates the aggregation of several arguments as a single value.
	 * 
	 * @param values the values that should be aggregated
	 * @return the result of the aggregated process on the inputs 
	 */
	public abstract T aggregate(List<T> values);	
	
}
