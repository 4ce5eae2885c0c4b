package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.xmlbinding.JAXBIntegerHashMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * StringMatchers can be used to compare Strings. The strings are walked
 * through to find common characters, and the unmatched stretches between them
 * are recorded as errors.
 * 
 * Only four types of errors are allowed:
 * 
 * 1. Suffix: This error indicates that two strings do not finish with the same
 * subsequence of characters, and that one of the strings has unmatched
 * characters at its end.
 * 
 * 2. Prefix: This error indicates that two strings do not start with the same
 * subsequence of characters, and that one of the strings has unmatched
 * characters at its start.
 * 
 * 3. Gap: another error allows a certain gap between two matching substrings in
 * one of the strings.
 * 
 * 4. Error: This error covers unmatched characters in both strings at the same
 * place. It must be used with care.
 * 
 * Each of these error types has a cost and a maximum size.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StringMatcherI")
@XmlRootElement(name = "StringMatcherI")
public class StringMatcherI extends PtvMatcher<String> {

	/**
	 * These codes key costs and sizes and are stored as errorType in each Error.
	 */
	public static final int SUFFIX = 1;
	public static final int PREFIX = 2;
	public static final int GAP = 3;
	public static final int ERROR = 4;

	/**
	 * Each compare clears and refills this list, and generate reads it, so generate reflects the
	 * latest compare on this instance.
	 */
	@XmlTransient
	private ArrayList<Error> errorList;

	/**
	 * A type absent from costs is disabled: any error of that type makes generate return FALSE.
	 */
	@XmlJavaTypeAdapter(JAXBIntegerHashMapAdapter.class)
	@XmlElement(name = "Costs")
	private HashMap<Integer, Float> costs;

	/**
	 * Caps the summed size of all errors of a type within one comparison, not a single error.
	 */
	@XmlJavaTypeAdapter(JAXBIntegerHashMapAdapter.class)
	@XmlElement(name = "Sizes")
	private HashMap<Integer, Integer> sizes;

	public StringMatcherI() {
		super();

		errorList = new ArrayList<Error>();

		costs = new HashMap<Integer, Float>();
		sizes = new HashMap<Integer, Integer>();

		defaultSettings();
	}

	@Override
	public Ptv compare(String s, String t) {

		if (s == null || t == null)
			return super.handleMissingData(s, t);
		// An empty string gives FALSE, even when both are empty.
		if (s.length() == 0 || t.length() == 0)
			return Ptv.FALSE;

		/*
		 * General idea: look for common characters in both strings. Enclosed
		 * characters between these matches are recorded as errors.
		 */

		// Keeps the loop running until both strings are exhausted.
		boolean proceed = true;

		// This will go onto true to indicate that the call to charAt() is
		// impossible.
		boolean indicator1 = false;
		boolean indicator2 = false;

		char sCharacter = 0;
		char tCharacter = 0;

		int sPointer = 0;
		int tPointer = 0;

		int lCommon = 0;
		int sizeOfWindow = 0;

		errorList.clear();

		// Example: s = "abcd", t = "abxcd". a and b match in place. At c/x nothing matches, so the
		// window grows to 1 and c is found at offset 0 of s's window. This records a GAP of size 1
		// (the x), then d matches, leaving lCommon at 4.
		do {
			/*
			 * This do-while loop looks for common characters. When this method
			 * finds a match, then it will immediately save the gap before it,
			 * and continue looking.
			 * 
			 * When the end of both Strings is reached, the characters that are
			 * not yet matched are added as a certain error.
			 * 
			 * Otherwise a window is dragged along the two Strings to see in
			 * which direction a match is found first.
			 */

			if(sPointer + sizeOfWindow < s.length()) {
				sCharacter = s.charAt(sPointer + sizeOfWindow);
			}
			else {
				// If stuff is unmatched in the other String, this can be
				// retrieved in the remaining.
				indicator1 = true;
				// The loop also ends once either pointer reaches its string's end. Nothing is left
				// there to match, and what remains in the other string becomes the final error.
				indicator2 = indicator2 || sPointer == s.length();
			}

			if(tPointer + sizeOfWindow < t.length()) {
				tCharacter = t.charAt(tPointer + sizeOfWindow);
			}
			else {
				// If stuff is unmatched in the other String, this can be
				// retrieved in the remaining.
				indicator2 = true;
				indicator1 = indicator1 || tPointer == t.length();
			}

			if(indicator1 && indicator2) {
				// Both strings are exhausted.
				proceed = false;

				if(sPointer == 0 && tPointer == 0) { // If this is the only
														// partition
					addError(s.length(), t.length(), sPointer, tPointer, s.length(), t.length());
				}
				else {
					addError(s.length() - sPointer, t.length() - tPointer, sPointer, tPointer, s.length(), t.length());
				}
			}
			else {
				/*
				 * Look whether the current character of one string occurs in
				 * the window of the other string, using indexOf(). Both
				 * directions are calculated separately.
				 */

				int sMin = Math.min(s.length(), sPointer + sizeOfWindow + 1);
				// Each window spans window size + 1 characters from the pointer, clipped at the
				// end. The newest character of one string is sought in the other's window.
				int tMin = Math.min(t.length(), tPointer + sizeOfWindow + 1);

				// slightly overcomplicated, but more verifiable
				int sIndex = s.substring(sPointer, sMin).indexOf(tCharacter);
				int tIndex = t.substring(tPointer, tMin).indexOf(sCharacter);

				if(sIndex == -1 && tIndex == -1) {
					// No match in either direction, so both windows widen by one.
					sizeOfWindow++;
				}
				else {
					// Reset indicators, since sPointer + sizeOfWindow were
					// reset.
					indicator1 = false;
					indicator2 = false;

					// When tIndex is -1, sIndex is at least 0, because both at -1 was handled
					// above. Equal indices fall to the last branch.
					if((Math.min(sIndex, tIndex) > -1 && sIndex < tIndex) || tIndex == -1) {

						// indexOf s in t was smaller
						addError(sIndex, sizeOfWindow, sPointer, tPointer, s.length(), t.length());
						// The stretch was recorded with the old pointers, which mark where it
						// starts. Both pointers now move past the matched pair.
						sPointer += sIndex + 1;
						tPointer += sizeOfWindow + 1;
						lCommon++;
						sizeOfWindow = 0;
					}
					else if((Math.min(sIndex, tIndex) > -1 && tIndex < sIndex) || sIndex == -1) {

						// indexOf t in s was smaller
						addError(sizeOfWindow, tIndex, sPointer, tPointer, s.length(), t.length());
						sPointer += sizeOfWindow + 1;
						tPointer += tIndex + 1;
						lCommon++;
						sizeOfWindow = 0;
					}
					else {
						// Both were equal. A typical transpose error has taken
						// place.
						addError(sizeOfWindow, sizeOfWindow, sPointer, tPointer, s.length(), t.length());
						sPointer += sizeOfWindow + 1;
						tPointer += sizeOfWindow + 1;
						lCommon++;
						sizeOfWindow = 0;
					}
				}
			}
		} while(proceed);

		/*
		 * Now we made a list of errors, we can decide which of them are still
		 * acceptable.
		 */
		Ptv p = generate(lCommon, s.length(), t.length());

		return p;
	}

	public void specifyError(int type, Float cost, int maxSize) {

		// An infinite cost or a zero maxSize disables the type. cost must not be null, since
		// isInfinite is called on it.
		if(cost.isInfinite() || maxSize == 0) {
			costs.remove(new Integer(type));
			sizes.remove(new Integer(type));
		}
		else {
			costs.put(type, cost);
			sizes.put(type, maxSize);
		}
	}

	public void specifySuffix(Float cost, Integer maxSize) {
		specifyError(SUFFIX, cost, maxSize);
	}

	public void specifyPrefix(Float cost, Integer maxSize) {
		specifyError(PREFIX, cost, maxSize);
	}

	public void specifyGap(Float cost, Integer maxSize) {
		specifyError(GAP, cost, maxSize);
	}

	/**
	 * This overload shares the three-argument name but fixes the type to ERROR.
	 */
	public void specifyError(Float cost, Integer maxSize) {
		specifyError(ERROR, cost, maxSize);
	}

	/**
	 * This subroutine generates the final Ptv value after the respective
	 * checks.
	 * 
	 * @param intersectionSize
	 * @param ls
	 * @param lt
	 * @return
	 */
	public Ptv generate(int intersectionSize, int ls, int lt) {

		// No errors means every character was matched, so costs do not matter.
		if(errorList.isEmpty()) {
			return Ptv.TRUE;
		}

		// Prepare to enumerate all encountered objects in the list using the
		// right factor
		float possF = 0;
		Multiset<Integer> observed = new Multiset<Integer>();

		for(int i = 0; i < errorList.size(); i++) {
			int type = errorList.get(i).errorType;

			if(!costs.containsKey(type)) {
				return Ptv.FALSE;
			}

			// Creates or increases entry of that type to be error size
			observed.add(type, errorList.get(i).errorSize);

			// if too many errors of that type were added, then it is useless
			// to continue
			if(observed.get(type) > sizes.get(type)) {
				return Ptv.FALSE;
			}

			// Add aggregated length
			if(type == SUFFIX)
				possF += costs.get(type) * errorList.get(i).errorSize / 5;
			else
				possF += costs.get(type) * errorList.get(i).errorSize;
		}

		// Continuing the example: possT = 4 / 5 = 0.8 and possF = 0.3, so factor is 0.8 and the
		// result is Ptv(1.0, 0.375). A suffix counts one fifth of its cost per character.
		float possT = (float) intersectionSize / Math.max(ls, lt);

		// Dividing by the larger component scales it to 1 and keeps the ratio between the two.
		float factor = Math.max(possT, possF);

		Ptv p = new Ptv(possT / factor, possF / factor);
		return p;
	}

	public void defaultSettings() {
		// Default settings
		specifyError(ERROR, 1f, 0); // disabled
		specifyError(PREFIX, 1f, 0); // disabled
		// Suffix size is unlimited. The gap limit of 3 caps the total of all gaps in one
		// comparison.
		specifyError(SUFFIX, 0.1f, Integer.MAX_VALUE);
		specifyError(GAP, 0.3f, 3); // maximum gap size is 3
	}

	/**
	 * Classifies an unmatched stretch and records it as an error.
	 */
	private void addError(int lengthA, int lengthB, int sPointer, int tPointer, int sLength, int tLength) {
		// Adjacent matches leave an empty stretch, which is no error.
		if(lengthA + lengthB == 0) {
			return;
		}

		/*
		 * Types of errors:
		 * 
		 * **** 1. Suffix and 2. Prefix: unmatched characters in only one of
		 * the strings, at its end or start
		 * 
		 * **** 3. Gap: a certain amount of characters that are not matched has
		 * to be bridged.
		 * 
		 * **** 4. Error: unmatched characters in both strings
		 */

		if(lengthA * lengthB == 0) {
			// One of the lengths is 0
			// 1, 2 or 3
			int size = Math.max(lengthA, lengthB);

			// A pointer at its string's end only occurs for the final stretch, which then trails
			// the other string.
			if(sPointer == sLength || tPointer == tLength) { // 1
				errorList.add(new Error(SUFFIX, size));
			}
			else if(lengthA * lengthB == 0 && (sPointer == 0 || tPointer == 0)) {
				// A zero pointer means the stretch lies before the first match.
				errorList.add(new Error(PREFIX, size));
			}
			else { // 3, in between
				errorList.add(new Error(GAP, size));
			}
		}
		else {
			// Both unknown
			errorList.add(new Error(ERROR, Math.max(lengthA, lengthB)));
		}
	}

	/**
	 * This error class is used to store the variables necessary to know to
	 * create an "error" in the StringMatcherI class.
	 */
	private class Error {

		public int errorType;
		public int errorSize;

		public Error(int errorType, int errorSize) {
			this.errorType = errorType;
			this.errorSize = errorSize;
		}
	}

	@Override
	public double getCost() {
		return 5;
	}
}
