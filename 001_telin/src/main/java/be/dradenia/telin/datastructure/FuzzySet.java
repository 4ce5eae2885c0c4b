package be.dradenia.telin.datastructure;

/**
 * Subclasses map each value to a membership degree. Ptv keeps it in [0,1].
 */
public abstract class FuzzySet<T>{

	
	/**
	 * Returns the membership degree of a certain value
	 */
	public abstract double membershipDegree(T value);
}
