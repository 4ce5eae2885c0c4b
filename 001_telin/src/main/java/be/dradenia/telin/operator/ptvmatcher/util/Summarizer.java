package be.dradenia.telin.operator.ptvmatcher.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Summarizer should be able to inform about the properties of a source. This information will
 * be used to decide which optimization to use
 *
 * 
 */
public abstract class Summarizer<T> {
	
	// Current properties
	protected Map<String, Object> properties;
	
	// Keys to retrieve the properties
	public static String AVG_STRING_LENGTH = "AVG_STRING_LENGTH";
	public static String AVG_NUMBER_OF_WORDS = "AVG_NUMBER_OF_WORDS";
	public static String RATIO_UNIQUE_VALUES = "RATIO_UNIQUE_VALUES";
	public static String RATIO_NULL_VALUES = "RATIO_NULL_VALUES";
	public static String RATIO_CODES = "RATIO_CODES";
	public static String MINIMUM = "MINIMUM";
	public static String MAXIMUM = "MAXIMUM";
	public static String NUMBER_OF_TRUE = "NUMBER_OF_TRUE";
	public static String NUMBER_OF_FALSE = "NUMBER_OF_FALSE";
	public static String DISTRIBUTION_ENTROPY = "DISTRIBUTION_ENTROPY";
	public static String CALCULATIONS_WHEN_EQUAL = "CALCULATIONS_WHEN_EQUAL";
	public static String CALCULATIONS_WHEN_EQUAL_WITH_NULLS = "CALCULATIONS_WHEN_EQUAL_WITH_NULLS";
	public static String SOURCE_SIZE = "SOURCE_SIZE";
	
	
	/**
	 * Empty until analyze runs. getProperty returns null for any key that analyze did not set.
	 */
	public Summarizer() {
		properties = new HashMap<String, Object>();
	}
	
	public abstract void analyze(List<T> listOfObjects);
	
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
