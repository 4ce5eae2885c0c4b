/*
 * Splits a string on a delimiter and adds each piece, once per occurrence, to a Multiset, the
 * output type fixed by Splitter.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.datastructure.Multiset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "DelimiterSplitter")
@XmlRootElement(name = "DelimiterSplitter")
public class DelimiterSplitter extends Splitter {

    /**
     * String.split reads this as a regular expression, so characters such as '.' or '|' must be
     * escaped; the default is one space.
     */
    @XmlAttribute
    protected String delimiter;

    public DelimiterSplitter() {
        this.delimiter = " ";
    }

    @Override
    public Multiset<String> transform(String s) {
        // split keeps inner empty pieces but drops trailing ones, so "a  b" with the default
        // delimiter gives "a", "", "b".
        String tokens[] = s.split(delimiter);
        Multiset<String> result = new Multiset<String>();

        for (String token : tokens) {
            result.add(token);
        }

        return result;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
