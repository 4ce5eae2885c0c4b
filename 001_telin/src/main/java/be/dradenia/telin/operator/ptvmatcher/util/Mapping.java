package be.dradenia.telin.operator.ptvmatcher.util;

import java.util.ArrayList;

/**
 * A Mapping is an ArrayList with a equals-method that compares all Points
 * 
 *
 */

public class Mapping extends ArrayList<Point>{
	
	/**
	 * The equals of a Mapping returns true if the Path has as many points and all mappings are
	 * present in it
	 */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof Mapping)){
			return false;
		}
		
		Mapping path = (Mapping)o;
		if(path.size() != size()){
			return false;
		}
		for(int i=0;i<size();i++){
			if(!path.contains(get(i))){
				return false;
			}
		}
		return true;
	}

	/**
	 * A constant hash keeps equal mappings in the same bucket whatever their order.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		return hash;
	}
}
