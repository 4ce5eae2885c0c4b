package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Removes stopwords only at the start and end of a string; a stopword
 * appearing as a part of a word is not replaced.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StopWordTrimmer")
@XmlRootElement(name = "StopWordTrimmer")
public class StopWordTrimmer extends Transformator<String, String> {

    @XmlAttribute
    private String placeholder;

    @XmlElementWrapper(name = "StopWords")
    @XmlElement(name = "StopWord", required = true)
    private ArrayList<String> stopwords;

    public StopWordTrimmer() {
        this.placeholder = " ";
    }

    /**
     * Matching is done on a lowercased copy and the cuts are made in the original, so the result
     * keeps its case. A stopword only matches if it is lowercase. Example with "the": "The Cat"
     * becomes "Cat".
     */
    @Override
    public String transform(String t) {

        String copy = new String(t);
        copy = copy.toLowerCase();

        for (int i = 0; i < stopwords.size(); i++) {
            String stopword = stopwords.get(i);
            String leftPadded = " ".concat(stopword.trim());
            String rightPadded = stopword.trim().concat(" ");

            // The copy is rebuilt after every cut so that its indexes line up with t again; the
            // later substring and lastIndexOf calls depend on that.
            if (copy.startsWith(rightPadded)) {
                t = t.substring(rightPadded.length());
                copy = new String(t);
                copy = copy.toLowerCase();
            }

            // Each stopword trims at most one leading and one trailing occurrence: with only
            // "the", "the the cat" becomes "the cat".
            if (copy.endsWith(leftPadded)) {
                t = t.substring(0, copy.lastIndexOf(leftPadded));
                copy = new String(t);
                copy = copy.toLowerCase();
            }
            
            // When an item contains only a stopword, we drop it.
            // Exemple: one of the sentences is "True", it will be
            // replaced by an empty string.
            if (copy.equals(stopword.trim())){
                t = "";
                copy = new String(t);
                copy = copy.toLowerCase();
            }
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
