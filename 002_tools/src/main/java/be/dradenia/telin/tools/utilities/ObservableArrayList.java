/*
 * An ArrayList that reports additions and index-based removals to registered observers after the
 * list has already changed. Every add and addAll first updates the list, then calls added once per
 * element for each observer. remove(int) passes the removed element to removed. Removal by object,
 * by range or by collection throws instead of changing the list.
 */
package be.dradenia.telin.tools.utilities;

import be.dradenia.telin.tools.exceptions.ObservableArrayListOperationException;

import java.util.ArrayList;
import java.util.Collection;

public class ObservableArrayList<T> extends ArrayList<T> {
	
	private final ArrayList<ArrayListObserver> observers;
	
	public ObservableArrayList() {
		observers = new ArrayList<ArrayListObserver>();
	}
	
	public void addObserver(ArrayListObserver o) {
		observers.add(o);
	}
	
	public void removeObserver(ArrayListObserver o) {
		observers.remove(o);
	}
	
	/**
	 * Observers form the outer loop and elements the inner one: with observers A and B and
	 * elements x and y, the calls go A.x, A.y, B.x, B.y.
	 */
	private void notifyObserversOfAdd(ArrayList<T> added) {
		for(ArrayListObserver arrayListObserver : observers) {
			for(T t : added) {
				arrayListObserver.added(t);
			}
		}
	}
	
	private void notifyObserversOfAdd(T added) {
		for(ArrayListObserver arrayListObserver : observers) {
			arrayListObserver.added(added);
		}
	}
	
	private void notifyObserversOfRemove(T removed) {
		for(ArrayListObserver arrayListObserver : observers) {
			arrayListObserver.removed(removed);
		}
	}
	
	@Override
	public boolean add(T e) {
		boolean result = super.add(e);
		notifyObserversOfAdd(e);
		return result;
	}

	@Override
	public void add(int index, T element) {
		super.add(index, element);
		ArrayList<T> added = new ArrayList<T>();
		added.add(element);
		notifyObserversOfAdd(added);
	}

	@Override
	public T remove(int index) {
		// Observers receive the removed element, not its index.
		T t = super.remove(index);
		notifyObserversOfRemove(t);
		return t;
	}

	@Override
	public boolean remove(Object o) {
		// Throws rather than removing, so no element leaves the list through this path.
		throw new ObservableArrayListOperationException("Remove(Object) not allowed on ObservableArrayList!");
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean result = super.addAll(c);
		ArrayList<T> added = new ArrayList<T>();
		// Observers get every element of c whatever super.addAll returned; an empty c notifies no
		// one.
		added.addAll(c);
		notifyObserversOfAdd(added);
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		boolean result = super.addAll(index, c);
		ArrayList<T> added = new ArrayList<T>();
		added.addAll(c);
		notifyObserversOfAdd(added);
		return result;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		throw new ObservableArrayListOperationException("RemoveRange not allowed on ObservableArrayList!");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new ObservableArrayListOperationException("RemoveAll not allowed on ObservableArrayList!");
	}
	
}
