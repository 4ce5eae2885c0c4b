/*
 * Abstract base that fixes a Multiset of strings as the output of string splitters; it adds no
 * logic.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Transformator;

public abstract class Splitter extends Transformator<String, Multiset<String>> {

    public Splitter() {
    }
}
