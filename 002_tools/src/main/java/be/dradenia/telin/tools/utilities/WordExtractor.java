/*
 * Tests whether a phrase occurs as a whole word in a text, bounded by non-word characters or the
 * ends of the text.
 */
package be.dradenia.telin.tools.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordExtractor {

	public static boolean contains(String haystack, String needle, boolean caseSensitive) {
		if(needle == null || needle.isEmpty() || haystack == null || haystack.isEmpty())
			return false;
	
		// A case-insensitive search runs the regex over the whole text. A case-sensitive search
		// finds each literal hit with indexOf and checks a window one character wider on each
		// side.
		if(caseSensitive == false) {
			return contains2(haystack, needle, caseSensitive);
		}
		else {
			 int fromIndex = 0;
			 
			while(true) {
	             int needleIndex = haystack.indexOf(needle, fromIndex);
	             if(needleIndex == -1) {
	            	 return false;
	             }
	             int fromm = Math.max(0, needleIndex -1);
	             int too = Math.min(haystack.length(), needleIndex + needle.length() + 1);
	                     
	             String newHayStack = haystack.substring(fromm, too);
	             if(contains2(newHayStack, needle, true))
	            	 return true;
	             
	             // Searching "cat" in "cats cat", the hit at 0 fails because "s" follows, and the
	             // hit at 5 succeeds.
	             fromIndex = needleIndex + needle.length();
			}
		}
	}
	
	public static boolean contains2(String haystack, String needle, boolean caseSensitive) {

		// escape the needle so it can be used in a regex
		needle = Pattern.quote(needle);
		
		String wordRegex = "(^|\\W)" + needle + "(\\W|$)";
		Pattern p;
		if (caseSensitive) {
			p = Pattern.compile(wordRegex);
		} else {
			p= Pattern.compile(wordRegex, Pattern.CASE_INSENSITIVE);
		}
		Matcher m = p.matcher(haystack);
		
		return m.find();
	}

}
