package be.dradenia.telin.operator.unitmatcher;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Matcher;

/**
 * 
 * A superclass for unitmatchers that operate with multisets, and perform similarity comparison
 *
 * @param <U> the element type of the compared multisets
 */
public abstract class MultisetSimilarity<U> extends Matcher<Multiset<U>, Double> {
    

}
