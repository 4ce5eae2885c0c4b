/*
 * Collapses each run of whitespace into one space and strips both ends, so "  a \t\n b " becomes
 * "a b"; the input must not be null.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "WhitespaceCompressor")
@XmlRootElement(name = "WhitespaceCompressor")
public class WhitespaceCompressor extends Transformator<String, String> {

	@Override
	public String transform(String t) {
		t = t.replaceAll("\\s+", " ");
		t = t.trim();
		return t;
	}
}
