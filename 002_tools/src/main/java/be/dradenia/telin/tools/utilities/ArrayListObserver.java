/*
 * Callback told about each element added to or removed from a list.
 */
package be.dradenia.telin.tools.utilities;

public interface ArrayListObserver<T> {
	
	public void added(T item);
	public void removed(T item);
	
}
