/*
 * Holds two candidate objects together with the Ptv belief that they match. Equality ignores which
 * object comes first, and ordering follows the belief alone.
 */
package be.dradenia.telin.operator.ptvmatcher.util;

import be.dradenia.telin.datastructure.Ptv;

/**
 * An ObjectCouple represents a couple of two elements that are possibly duplicates of two objects
 * 
 */
public class ObjectCouple<T>  implements Comparable<ObjectCouple<T>>{

	private T first;
	private T second;
	private Ptv belief;
	
	public ObjectCouple(T t1, T t2){
		this.first = t1;
		this.second = t2;
		this.belief = new Ptv(1.0f,1.0f);
	}
	
	public ObjectCouple(T t1, T t2, Ptv belief){
		this.first = t1;
		this.second = t2;
		this.belief = belief;
	}

	@Override
	public boolean equals(Object o){
		// Couples are equal when they hold the same two objects in either order, so (a, b) equals
		// (b, a). The belief is not compared.
		if(o instanceof ObjectCouple){
			ObjectCouple goc = (ObjectCouple)o;
			if(first.equals(goc.getFirst()) && second.equals(goc.getSecond()))
				return true;
			else if(first.equals(goc.getSecond()) && second.equals(goc.getFirst()))
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		int hash = 3;
		hash = 53*hash + (first != null ? first.hashCode() : 0);
		hash = hash + (second != null ? second.hashCode() : 0);
		return hash;
	}
	
	public T getFirst() {
		return first;
	}

	public T getSecond() {
		return second;
	}

	public Ptv getBelief() {
		return belief;
	}

	@Override
	public int compareTo(ObjectCouple<T> o) {
		// Sorting couples orders them by belief through Ptv's own comparison.
		return this.belief.compareTo(o.getBelief());
	}
}
