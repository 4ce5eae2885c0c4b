package be.dradenia.telin.operator.transformator.multiset;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Transformator;

/**
 * <p>
 * EmptyMultisetReplacer turns empty multisets into null values in order to format the output better.
 * </p>
 */
public class EmptyMultisetReplacer extends Transformator<Multiset, Multiset>
{
	/**
	 * Turns the specified empty {@link Multiset} into null.
	 * 
	 * @param t
	 *            The {@link Multiset} to transform.
	 * @return The specified multiset, or null if it was empty.
	 * @see be.dradenia.telin.operator.Transformator#transform(java.lang.Object)
	 */
	@Override
	public Multiset transform(Multiset t)
	{
		// Null input and a zero-cardinality multiset both yield null; any multiset with at least
		// one element is returned as the same instance.
		if (t != null && t.cardinality() != 0)
			return t;

		return null;
	}
}
