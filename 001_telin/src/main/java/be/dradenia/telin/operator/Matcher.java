package be.dradenia.telin.operator;

/**
 * Match results of type S get ordered, so compare must return mutually comparable values.
 */
public abstract class Matcher<T, S extends Comparable> {
	
	/*
	 *  Gives a result depending on how many times the two objects are matching based on an idea.
	 *  For vector matching to some threshold: threshold based on relative inter-vector
	 *  distance.
	 *  The results of the compare will be used in a totally-ordered set. Therefore it is
	 *  presumed that the result of this matching can be compared. 
	 */
	public abstract S compare(T a, T b);
	
}
