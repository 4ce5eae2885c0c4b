/*
 * Changes the letter case of a string according to an integer mode, which JAXB reads and writes as
 * an XML attribute. The no-argument constructor selects first-letter-capital mode. transform
 * returns null and empty input unchanged, then switches on the mode.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StringFormatter")
@XmlRootElement(name = "StringFormatter")
public class StringFormatter extends Transformator<String, String> {
	/**
	 * These constants equal the switch labels in transform; any other mode value reaches the
	 * default branch and leaves the string unchanged.
	 */
	public static final int LOWERCASE = 0;
	public static final int UPPERCASE = 1;
	public static final int FIRST_LETTER_CAPITAL = 2;
	public static final int FIRST_WORD_LETTER_CAPITAL = 3;
	public static final int UNMODIFIED = 4;

	@XmlAttribute
	private int formatMode;
	
	public StringFormatter(int formatMode) {
		super();
		this.formatMode = formatMode;
	}
	
	public StringFormatter() {
		super();
		this.formatMode = FIRST_LETTER_CAPITAL;
	}

	public int getFormatMode() {
		return formatMode;
	}
	
	public void setFormatMode(int formatMode) {
		this.formatMode = formatMode;
	}

	@Override
	public String transform(String t) {
		// Null and empty strings are returned before the switch because modes 2 and 3 read the
		// first character.
		if (t==null) {
			return t;
		} else if (t.isEmpty()) {
			return t;
		}

		switch (formatMode) {
		case 0:
			return t.toLowerCase();
		case 1:
			return t.toUpperCase();
		case 2:
			t = t.toLowerCase();
			// Example: "hELLO wORLD" is lowercased to "hello world" and becomes "Hello world".
			t = t.substring(0, 1).toUpperCase().concat(t.substring(1));
			return t;
		case 3:
			StringBuffer sb = new StringBuffer();
			sb.append(Character.toUpperCase(t.charAt(0)));
			for(int i=1; i<t.length(); i++) {
				Character c = t.charAt(i);
				Character p = t.charAt(i-1);
				
				// A character that follows any non-letter is uppercased, and all others are
				// lowercased, so "o'neil-smith 2nd" becomes "O'Neil-Smith 2Nd".
				if(Character.isLetter(p)==false) {
					sb.append(Character.toUpperCase(c));
				} else {
					sb.append(Character.toLowerCase(c));
				}
			}
			return sb.toString();
		case 4:
			return t;
		default:
			return t;
		}
	}
}
