package be.dradenia.telin.datastructure;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class modelling three valued logic, the only possible values are {true,
 * false, both, unknown}. The truth value of 'unknown', is represented by (1,1)
 * and the truth value of 'both', is represented by (0,0). Values in between
 * these two are represented by (possibilityTrue,possibilityFalse), where
 * 0&lt;possibilityTrue&lt;1 and 0&lt;possibilityFalse&lt;1
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Ptv")
@XmlRootElement(name = "Ptv")
public class Ptv extends FuzzySet<Boolean> implements Comparable<Ptv> {
	/**
	 * JAXB creates instances through the no-argument constructor, so unmarshalled values start at
	 * (1,1) before these attributes are applied.
	 */
	@XmlAttribute
	private float possibilityTrue;
	@XmlAttribute
	private float possibilityFalse;

	/**
	 * Shared by all instances. "0.##" prints at most two decimals: 0.333 gives "0.33" and 1 gives
	 * "1".
	 */
	private static DecimalFormat outputFormat = new DecimalFormat("0.##");

	/** Represents the value '1' */
	public static Ptv TRUE = new Ptv(1, 0);

	/** Represents the value '0' */
	public static Ptv FALSE = new Ptv(0, 1);

	/** Represents the value '1/2' */
	public static Ptv UNKNOWN = new Ptv(1, 1);

	/**
	 * Constructor giving (1,1) which is equivalent to an 'unknown' value.
	 */
	public Ptv() {
		possibilityTrue = 1;
		possibilityFalse = 1;
		
		//Set point instead of comma
		DecimalFormatSymbols symbols = outputFormat.getDecimalFormatSymbols();
		// getDecimalFormatSymbols returns a copy, so it has to be set back for the '.' separator
		// to take effect. Otherwise the default locale could print 0,5.
		symbols.setDecimalSeparator('.');
		outputFormat.setDecimalFormatSymbols(symbols);
	}

	/**
	 * Constructor
	 * 
	 * @param possibilityTrue
	 *            the possibility for the value to be true
	 * @param possibilityFalse
	 *            the possibility for the value to be false
	 * @throws NumberFormatException
	 *             if one of the values is not between 0 and 1 (inclusive)
	 */
	public Ptv(float possibilityTrue, float possibilityFalse) {
		// Bounds are inclusive, so 0 and 1 are accepted.
		if (possibilityTrue > 1 || possibilityTrue < 0) {
			throw new NumberFormatException(
					"Possibility of true must be a number in the unit interval");
		}
		if (possibilityFalse > 1 || possibilityFalse < 0) {
			throw new NumberFormatException(
					"Possibility of false must be a number in the unit interval");
		}
		this.possibilityTrue = possibilityTrue;
		this.possibilityFalse = possibilityFalse;
		
		//Set point instead of comma
		DecimalFormatSymbols symbols = outputFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		outputFormat.setDecimalFormatSymbols(symbols);
	}

	/**
	 * Copy constructor, makes a deep copy of a ptv instance.
	 * 
	 * @param p
	 *            the Ptv object to be copied.
	 */
	public Ptv(Ptv p) {
		this.possibilityTrue = p.getPossibilityTrue();
		this.possibilityFalse = p.possibilityFalse;
		
		//Set point instead of comma
		DecimalFormatSymbols symbols = outputFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		outputFormat.setDecimalFormatSymbols(symbols);
	}

	/**
	 * @return the possibilityTrue
	 */
	public float getPossibilityTrue() {
		return possibilityTrue;
	}

	/**
	 * @return the possibilityFalse
	 */
	public float getPossibilityFalse() {
		return possibilityFalse;
	}

	/**
	 * @return the String representation of this ptv object
	 */
	@Override
	public String toString() {
		String output = "(".concat(outputFormat.format(possibilityTrue))
				.concat(",").concat(outputFormat.format(possibilityFalse))
				.concat(")");
		return output;
	}

	/**
	 * Lexicographical ordering, first ordered on the possibility degree of
	 * 'true', then on the possibility degree of 'false '.
	 * 
	 * @param p
	 *            the other ptv object with which we are comparing.
	 * @return -1 if the degrees of 'true' are ordered ascending, or if the
	 *         degrees of 'true' are equal and the degree of 'false' are ordered
	 *         descending. 0 if the degrees of 'true' and 'false' are equal,
	 *         otherwise 1.
	 */
	@Override
	public int compareTo(Ptv p) {
		// Float.MIN_VALUE is the smallest positive float, so this holds only when both values are
		// exactly equal.
		boolean possibilityTrueEqual = Math.abs(possibilityTrue
				- p.getPossibilityTrue()) < Float.MIN_VALUE;
		boolean possibilityFalseEqual = Math.abs(possibilityFalse
				- p.getPossibilityFalse()) < Float.MIN_VALUE;

		// Uses the same test as equals, so compareTo returns 0 exactly when equals is true.
		if (possibilityTrueEqual && possibilityFalseEqual) {
			return 0;
		} else if (possibilityTrueEqual) {
			// With equal 'true' degrees, the larger 'false' degree sorts first: (1,1) comes before
			// (1,0).
			if (possibilityFalse > p.getPossibilityFalse()) {
				return -1;
			} else {
				return 1;
			}
		} else {
			// Otherwise the larger 'true' degree sorts last: (0.5,0) comes before (1,1).
			if (possibilityTrue > p.getPossibilityTrue()) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Equality check for two ptv object, checks whether the values are
	 * (approximately) equal.
	 * 
	 * @param o
	 *            the other ptv object with which we are comparing.
	 * @return true if o is a ptv object and if the values are equal. If the
	 *         possibility degrees of 'true' and 'false' are equal, otherwise it
	 *         returns false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Ptv) {
			Ptv p = (Ptv) o;
			boolean possibilityTrueEqual = Math.abs(possibilityTrue
					- p.getPossibilityTrue()) < Float.MIN_VALUE;
			boolean possibilityFalseEqual = Math.abs(possibilityFalse
					- p.getPossibilityFalse()) < Float.MIN_VALUE;
			if (possibilityTrueEqual && possibilityFalseEqual) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The hashcode is computed from the bit representations of both
	 * possibility values.
	 */
	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares.
		int hash = 7;
		hash = 53 * hash + Float.floatToIntBits(possibilityTrue);
		hash = 53 * hash + Float.floatToIntBits(possibilityFalse);
		return hash;
	}

	/**
	 * Gives the necessity degree for 'true', which is equal to 1 minus the
	 * possibility degree for 'false'.
	 * 
	 * @return the necessity value for 'true', or in other words N('true') = 1 -
	 *         Pos('false').
	 */
	public float necessityTrue() {
		// For (1, 0.3) this gives 0.7.
		return 1.0f - possibilityFalse;
	}

	/**
	 * Gives the necessity degree for 'false', which is equal to 1 minus the
	 * possibility degree for 'true'.
	 * 
	 * @return the necessity value for 'false', or in other words N('false') = 1
	 *         - Pos('true').
	 */
	public float necessityFalse() {
		return 1.0f - possibilityTrue;
	}

	@Override
	public double membershipDegree(Boolean value) {
		// Unboxing a null Boolean throws NullPointerException.
		if (value) {
			return (possibilityTrue);
		} else {
			return possibilityFalse;
		}
	}

}
