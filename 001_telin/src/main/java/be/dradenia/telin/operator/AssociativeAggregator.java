package be.dradenia.telin.operator;

import java.util.List;

/**
 * An abstract base class for definitions of associative aggregators.
 * The associative aggregator has a binary aggregation function that combines two values and
 * outputs another value containing the aggregation of both the inputs.
 * The big advantages of having an associative aggregator is now that this function is enough to calculate
 * the aggregation of a list of inputs.
 * 
 */

public abstract class AssociativeAggregator<T extends Comparable> extends Aggregator<T> {

	/**
	 * The definition of the associative aggregation function.
	 * 
	 * @param i the first input that should be aggregated
	 * @param j the second input that should be aggregated
	 * @return the result of the aggregation i.opr(j)
	 */
	public abstract T aggregate(T i, T j);
	
	/**
	 * The inherited methods that aggregates a list of outputs. The method basically uses the associative property on a
	 * list of inputs. Null entries are skipped.
	 * 
	 * @param args a list with a number of values to aggregate
	 * @return the aggregation of the input values, or null when there are no non-null inputs.
	 */
	@Override
	public T aggregate(List<T> args) 
	{
		// res starts null so the first non-null value seeds the fold and aggregate(i, j) is only
		// called with two non-null values.
		T res = null;
		// Values combine left to right, so [a, b, c] gives aggregate(aggregate(a, b), c).
		for (T m_i : args) 
			if(m_i != null)
			if (res != null)
				res = aggregate(res,m_i); 
			else
				res = m_i;
	    // An empty list or an all-null list gives null.
	    return res;
	}
}
