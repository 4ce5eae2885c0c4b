package be.dradenia.telin.operator;

/*
 * A general definition of a transformation of an object instance of type T to an instance of type V.
 *  
 */
public abstract class Transformator<T, V> {
	
	/*
	 * Defines the transformation  
	 * 
	 * @param a The first argument for the transformation
	 */
	public abstract V transform(T a);
}
