/*
 * Removes configured stopwords from a string and puts the placeholder where each one stood. For
 * each stopword in list order, transform first strips it from the start of the string when a space
 * follows it, or else from the end when a space precedes it, and then replaces its space-delimited
 * occurrences inside the string.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StopWordRemover")
@XmlRootElement(name = "StopWordRemover")
public class StopWordRemover extends Transformator<String, String> {

    @XmlAttribute
    private String placeholder;
    
    /**
     * Filled from the StopWords XML wrapper or by setStopwords; transform reads it with no null
     * check, so it must be set before use.
     */
    @XmlElementWrapper(name = "StopWords")
    @XmlElement(name="StopWord", required=true)
    private ArrayList<String> stopwords;

    public StopWordRemover() {
        this.placeholder = " ";
    }

    @Override
    public String transform(String t) {

        for (int i = 0; i < stopwords.size(); i++) {
            String stopword = stopwords.get(i);
            String leftPadded = " ".concat(stopword.trim());
            String rightPadded = stopword.trim().concat(" ");

            // Only one end is handled per stopword and matching is case-sensitive; with stopword
            // "the", "the cat" becomes " cat".
            if (t.startsWith(rightPadded)) {
                t = t.substring(rightPadded.length());
                t = this.placeholder + t; // use the placeholder to replace the stopwords
            } else if (t.endsWith(leftPadded)) {
                // lastIndexOf finds the suffix that endsWith has just confirmed, so exactly that
                // suffix is cut.
                t = t.substring(0, t.lastIndexOf(leftPadded));
                t = t + this.placeholder; // use the placeholder to replace the stopwords
            }

            // Unlike the edge checks this uses the untrimmed stopword and needs a space on both
            // sides; for example "cat the dog" becomes "cat dog".
            t = t.replaceAll("(?: " + Pattern.quote(stopword) + ")+ ", Matcher.quoteReplacement(this.placeholder)); // literal stopword; a run of repeats is replaced as one

        }
        
        return t;
    }

    /**
     * @return the placeholder
     */
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * @param placeholder the placeholder to set
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * @return the stopwords
     */
    public ArrayList<String> getStopwords() {
        return stopwords;
    }

    /**
     * @param stopwords the stopwords to set
     */
    public void setStopwords(ArrayList<String> stopwords) {
        this.stopwords = stopwords;
    }
}
