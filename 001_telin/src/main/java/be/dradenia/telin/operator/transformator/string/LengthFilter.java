/*
 * Drops short strings: transform passes a string through unchanged when it is longer than
 * lengthThreshold and returns null in its place otherwise; a null input comes back as null.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "LengthFilter")
@XmlRootElement(name = "LengthFilter")
public class LengthFilter extends Transformator<String, String> {

    /**
     * The threshold itself counts as too short; with the default of 2, "ab" gives null and "abc"
     * is kept.
     */
    @XmlAttribute
    private int lengthThreshold;

    public LengthFilter() {
        this.lengthThreshold = 2;
    }

    public LengthFilter(int lengthThreshold) {
        this.lengthThreshold = lengthThreshold;
    }

    public int getLengthThreshold() {
        return this.lengthThreshold;
    }

    public void setLengthThreshold(int lengthThreshold) {
        this.lengthThreshold = lengthThreshold;
    }

    @Override
    public String transform(String s) {
        if (s != null) {

            // A threshold of 0 drops only the empty string, and a negative one drops nothing.
            if (s.length() <= lengthThreshold) {
                return null;
            } else {
                return s;
            }
        } else {
            return s;
        }

    }
}
