package be.dradenia.telin.operator.ptvmatcher.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * A LinkSummarizer is similar to a Summarizer, but implemented for two sources. A LinkSummarizer
 * should contain properties like: number of calculations when each pair of objects has to be matched
 */
public abstract class LinkSummarizer<T> {

	// Current properties
	protected Map<String, Object> properties; 
	
	// Keys to retrieve the properties
	public static String CALCULATIONS_WHEN_EQUAL = "CALCULATIONS_WHEN_EQUAL";
	/**
	 * These keys carry the same string values as the matching Summarizer keys.
	 */
	public static String CALCULATIONS_WHEN_EQUAL_WITH_NULLS = "CALCULATIONS_WHEN_EQUAL_WITH_NULLS";
	
	/**
	 * Empty until analyze runs. getProperty returns null for a key that has not been set.
	 */
	public LinkSummarizer() {
		properties = new HashMap<String, Object>();
	}
	
	public abstract void analyze(List<T> leftListOfObjects, List<T> rightListOfObjects);
	
	public Object getProperty(String property){
		return properties.get(property);
	}
	
	/**
	 * Returns a new list, so changing it leaves the properties untouched.
	 */
	public List<String> listOfProperties(){
		List<String> listOfProperties = new ArrayList<String>();
		listOfProperties.addAll(properties.keySet());
		return listOfProperties;
	}

}
