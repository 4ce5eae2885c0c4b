package be.dradenia.telin.operator.ptvmatcher.util;

import be.dradenia.telin.datastructure.Multiset;

import java.util.Iterator;
import java.util.List;

/**
 *
 * The default implementation of a Summarizer. It contains:
 * 
 *  - RATIO_NULL_VALUES: the number of NULL values divided by the total size of the source
 * 	- RATIO_UNIQUE_VALUES: the number of unique values divided by the total size of the source
 *  - CALCULATIONS_WHEN_EQUAL: the number of calculations that will be performed when a Matcher won't instantly break off when two objects are equal
 *  - CALCULATIONS_WHEN_EQUAL_WITH_NULLS: same as above, only NULLS aren't indexed
 *  - DISTRIBUTION_ENTROPY: the entropy of the distribution of the values of the source
 * 
 *
 */
public class DefaultSummarizer<T> extends Summarizer<T>{

	/**
	 * Nulls are counted apart from the multiset and never added to it.
	 */
	@Override
	public void analyze(List<T> listOfObjects) {
		long nullValues = 0;
		
		Multiset<T> values = new Multiset<T>();
		
		for(int i=0;i<listOfObjects.size();i++){
			T object = listOfObjects.get(i);
			if(object == null){
				nullValues++;
			}
			else{
				values.add(object);
			}
		}
		
		double entropy = 0.0;
		long calcWhenEqual = 0;
		long calcWhenEqualWithNulls = 0;
		
		// Held as a double so the frequency division below does not truncate.
		double card = values.cardinality(); 
		Iterator<T> objectIterator = values.keySet().iterator();
		
		while(objectIterator.hasNext()){
			T o = objectIterator.next();
			double frequence = values.get(o) / card;
			long multiplicity = values.get(o);
			// Calculations are performed with all elements that contain one value
			calcWhenEqual += multiplicity*(multiplicity-1)/2;
			// Dividing by log10(2) turns this into log base 2. The sum is negated when it is
			// stored.
			entropy += (frequence)*(Math.log10(frequence)/Math.log10(2));
			
		}
		
		// We suppose two NULL values are UNEQUAL
		calcWhenEqualWithNulls = calcWhenEqual + ((nullValues*nullValues)/2 + nullValues*(listOfObjects.size() - nullValues));
		
		
		// An empty list makes these double divisions 0/0, which stores NaN.
		properties.put(RATIO_NULL_VALUES, ((double) nullValues)/((double)listOfObjects.size()));
		properties.put(RATIO_UNIQUE_VALUES, ((double) values.size())/((double)listOfObjects.size()));
		properties.put(DISTRIBUTION_ENTROPY, -1*entropy);
		properties.put(CALCULATIONS_WHEN_EQUAL, calcWhenEqual);
		properties.put(CALCULATIONS_WHEN_EQUAL_WITH_NULLS, calcWhenEqualWithNulls);
	}
}
