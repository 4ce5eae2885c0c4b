package be.dradenia.telin.operator;

/*
 * Describes a metric in a natural way. A metric is a distance measurement between two objects.
 * 
 * Important to remark: it is possible that this metric can have a special denotation for a division by zero.
 * Therefore it is possible that an object will not be in a category, compared to any other object but in a case it
 * is there will be an either well defined or meaningless distance. 
 * 
 * It is also possible that this metric is not symmetric. The main reasons for this are based around intensional
 * problems. As example one can take the Probabilistic parthood based on the entire pasthood of two different classes.
 * One can quickly see based on a contrived example that the parthood of a PhDStudent with a Teacher assistant and a
 * teacher assistant with PhDStudent is different.
 *  
 */
public abstract class Metric<O, T> {
	
	/*
	 * Defines the natural metric between two objects.
	 * 
	 * @param a the first object to compare with the other argument
	 * @param b the second object to compare with the other argument
	 */
	public abstract O distance(T a, T b);
}
