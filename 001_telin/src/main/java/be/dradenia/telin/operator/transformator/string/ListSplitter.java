/*
 * Abstract base for transformators mapping one string to a List of strings; adds no behaviour.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import java.util.List;

public abstract class ListSplitter extends Transformator<String, List<String>> {

    public ListSplitter() {
    }
}
