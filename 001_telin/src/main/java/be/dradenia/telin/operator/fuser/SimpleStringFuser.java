package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.fuser.annotations.Preservative;
import be.dradenia.telin.operator.transformator.string.WordSplitter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of Fuser used on strings to return
 * the longest/shortest string, or the string with the most/least words
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "SimpleStringFuser")
@XmlRootElement(name = "SimpleStringFuser")
@Idempotent
@Preservative
public class SimpleStringFuser extends Fuser<String> {
    public static final String LONGEST = "LONGEST";
    public static final String SHORTEST = "SHORTEST";
    public static final String MOST_WORDS = "MOST-WORDS";
    public static final String LEAST_WORDS = "LEAST-WORDS";

    @XmlAttribute(name = "fuseMode")
    private String fuseMode;


    /**
     * Constructor taking fuseMode as arg
     *
     * @param fuseMode
     *            The mode: longest, shortest, most words or least words
     */
    public SimpleStringFuser(String fuseMode) {
        // setFuseMode normalises the mode, so the field holds one of the four constants when it is
        // set through it.
        this.setFuseMode(fuseMode);
    }

    /**
     * Default constructor is necessary for XmlAdapter, which is used to
     * interpret an XML file containing commands to construct an object
     * Fuser.
     */
    public SimpleStringFuser() {
        // LONGEST is the default mode.
        this(LONGEST);
    }

    /**
     * Pick the longest or shortest of the strings, or the one with the most
     * or least words, based on the fuse mode.
     *
     * @param objects
     *            The multiset of strings
     * @return The selected string depending on the fuse mode
     */
    @Override
    public String fuse(Multiset<String> objects) {
        // Nulls are skipped and multiplicities are ignored, so empty or all-null input gives null.
        // Comparisons are strict, so on a tie the first string in key iteration order is kept.
        String solution = null;
        switch(this.fuseMode) {
            case LONGEST:
                solution = null;
                for (String object : objects.keySet()) {
                    if (object != null) {
                        if (solution == null) {
                            solution = object;
                        } else if (object.length() > solution.length()) {
                            solution = object;
                        }
                    }
                }
                return solution;
            case MOST_WORDS:
                solution = null;
                // Word counts come from WordSplitter, and the current best string is split again
                // at every comparison.
                WordSplitter splitter = new WordSplitter();
                for (String object : objects.keySet()) {
                    if (object != null) {
                        if (solution == null) {
                            solution = object;
                        } else if (splitter.transform(object).cardinality() > splitter.transform(solution).cardinality()) {
                            solution = object;
                        }
                    }
                }
                return solution;
            case SHORTEST:
                solution = null;
                for (String object : objects.keySet()) {
                    if (object != null) {
                        if (solution == null) {
                            solution = object;
                        } else if (object.length() < solution.length()) {
                            solution = object;
                        }
                    }
                }
                return solution;
            // Any mode not matched above lands here.
            default: //catches LEAST_WORDS
                solution = null;
                splitter = new WordSplitter();
                for (String object : objects.keySet()) {
                    if (object != null) {
                        if (solution == null) {
                            solution = object;
                        } else if (splitter.transform(object).cardinality() < splitter.transform(solution).cardinality()) {
                            solution = object;
                        }
                    }
                }
                return solution;
        }
    }

    /**
     * Final because the constructor calls it, so a subclass cannot change how construction sets
     * the mode. Matching is exact and case-sensitive, every other value becomes SHORTEST, and a
     * null mode throws NullPointerException.
     */
    public final void setFuseMode(String fuseMode) {
        if (fuseMode.equals(LONGEST))
            this.fuseMode = LONGEST;
        else if (fuseMode.equals(LEAST_WORDS))
            this.fuseMode = LEAST_WORDS;
        else if (fuseMode.equals(MOST_WORDS))
            this.fuseMode = MOST_WORDS;
        else
            this.fuseMode = SHORTEST;
    }

    public String getFuseMode() {
        return this.fuseMode;
    }

    @Override
    public String toString() {
        // Every mode other than the three named ones is shown as Shortest.
        switch (this.fuseMode) {
            case LONGEST:
                return "Longest";
            case MOST_WORDS:
                return "Most Words";
            case LEAST_WORDS:
                return "Least Words";
            default:
                return "Shortest";
        }
    }

    @Override
    public Fuser<String> copy() {
        return new SimpleStringFuser(this.fuseMode);
    }
}
