/*
 * Holds one public constant string giving the start URL.
 */
package be.dradenia.telin.tools.configuration.model;

public class ExtractorConfiguration {

	public static final String startUrl = "http://www.google.be";

}
