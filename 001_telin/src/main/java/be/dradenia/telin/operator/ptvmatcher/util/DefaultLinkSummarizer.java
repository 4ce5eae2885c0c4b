package be.dradenia.telin.operator.ptvmatcher.util;

import be.dradenia.telin.datastructure.Multiset;

import java.util.Iterator;
import java.util.List;

/**
 *
 * The default implementation of a LinkSummarizer. Currently every link between two sources will calculate
 * the number of calculations that are done with NULLS and the number of calculations currently implemented, 
 * assuming that two NULLS are unequal.
 * 
 */
public class DefaultLinkSummarizer<T> extends LinkSummarizer<T> {
	
	/**
	 * Counts left-right pairs that share an equal non-null value, and then adds pairs that involve
	 * nulls.
	 */
	@Override
	public void analyze(List<T> leftListOfObjects, List<T> rightListOfObjects) {
		
		Multiset<T> leftValues = new Multiset<T>();
		Multiset<T> rightValues = new Multiset<T>();
		
		long leftNullValues = 0;
		long rightNullValues = 0;
		
		for(int i=0;i<leftListOfObjects.size();i++){
			T object = leftListOfObjects.get(i);
			if(object == null){
				leftNullValues++;
			}
			else{
				leftValues.add(object);
			}
		}
		
		for(int i=0;i<rightListOfObjects.size();i++){
			T object = rightListOfObjects.get(i);
			if(object == null){
				rightNullValues++;
			}
			else{
				rightValues.add(object);
			}
		}
		
		long calcWhenEqual = 0;
		long calcWhenEqualWithNulls = 0;
		
		// Only values present on both sides can form equal pairs.
		Iterator<T> objectIterator = leftValues.intersection(rightValues).keySet().iterator();
		while(objectIterator.hasNext()){
			T o = objectIterator.next();
			
			// Frequence
			long leftMultiplicity = leftValues.get(o);
			
			long rightMultiplicity = rightValues.get(o);
			
			
			// Calculations are performed between an element of the left list and an element of the right list
			calcWhenEqual += leftMultiplicity*rightMultiplicity;
			
		}
		
		// Calculations with NULL values in the left list need cleaning
		// Calculations with NULL values in the right list need cleaning
		calcWhenEqualWithNulls = calcWhenEqual + leftNullValues * rightValues.cardinality() + rightNullValues * leftValues.cardinality();
		
		properties.put(CALCULATIONS_WHEN_EQUAL, calcWhenEqual);
		properties.put(CALCULATIONS_WHEN_EQUAL_WITH_NULLS, calcWhenEqualWithNulls);
		
	}

}
