package be.dradenia.telin.operator;

import be.dradenia.telin.datastructure.Multiset;

/*
	Fusion operations get as argument a multiset of sources and should, as a result
	result in one result. 
	Formally: Fuser : S_i -> T
	Where S_i denotes a multiset of sources of type T.
*/
public abstract class Fuser<T>
{
	public abstract T fuse(Multiset<T> sources);
	/**
	 * copy must return a new fuser of the same kind.
	 */
	public abstract Fuser<T> copy();
}
