/*
 * Selects a string from a multiset by ranking the strings on how many pieces the splitter yields.
 * The inherited OrderedFuser.fuse sorts them with getComparator and returns the string with the
 * fewest, middle or most words according to fuseMode. The splitter is a WordSplitter unless it is
 * replaced through setSplitter.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Preservative;
import be.dradenia.telin.operator.transformator.string.Splitter;
import be.dradenia.telin.operator.transformator.string.WordSplitter;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This concrete class is an implementation of OrderedFuser that
 * compares strings based on their word count.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringWordCountFuser")
@XmlRootElement(name = "StringWordCountFuser")
@Preservative
public class StringWordCountFuser extends OrderedFuser<String> {
    private Splitter splitter;


    /**
     * XmlAdapter needs a default constructor
     */
    public StringWordCountFuser() {
        // Without an explicit mode the inherited default of FIRST applies. Both constructors
        // install a WordSplitter, so the comparator has a splitter unless setSplitter passes null.
        splitter = new WordSplitter();
    }

    public StringWordCountFuser(String fuseMode) {
        super(fuseMode);
        splitter = new WordSplitter();
    }

    /**
     * @return the splitter
     */
    public Splitter getSplitter() {
        return splitter;
    }

    /**
     * @param splitter the splitter to set
     */
    public void setSplitter(Splitter splitter) {
        this.splitter = splitter;
    }

    @Override
    public Comparator<String> getComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Every comparison splits both strings again, so sorting n strings performs on the
                // order of n log n splits. Strings with equal word counts tie and keep their
                // earlier order.
                Integer cardinality1 = new Integer(splitter.transform(o1).cardinality());
                Integer cardinality2 = new Integer(splitter.transform(o2).cardinality());
                return cardinality1.compareTo(cardinality2);

            }
        };
    }

    @Override
    public Fuser<String> copy() {
        StringWordCountFuser copy = new StringWordCountFuser(this.fuseMode);
        // The copy shares this same splitter instance rather than getting a new one.
        copy.setSplitter(this.splitter);
        return copy;
    }

}
