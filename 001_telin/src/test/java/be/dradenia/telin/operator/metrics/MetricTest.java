/*
 * Checks string edit distance, edit distance over lists that may hold a null element, and the
 * Manhattan distance between two multisets.
 */
package be.dradenia.telin.operator.metrics;

import be.dradenia.telin.datastructure.Multiset;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The distances between strings, lists and multisets.
 */
public class MetricTest {

    @Test
    public void editAndManhattanDistances() {
        // kitten to sitting takes two substitutions and one insertion. From the empty string, each
        // of the four characters is an insertion.
        assertEquals(3, new Levenshtein().distance("kitten", "sitting"));
        assertEquals(4, new Levenshtein().distance("", "gent"));
        assertEquals(1, new LevenshteinList().distance(Arrays.asList("a", "b", "c"), Arrays.asList("a", "c")));
        // Replacing a by b and deleting the null element costs 2.
        assertEquals(2, new LevenshteinList().distance(Arrays.asList("a", null), Arrays.asList("b")));
        Multiset<String> first = new Multiset<>();
        first.add("a", 2);
        first.add("b");
        Multiset<String> second = new Multiset<>();
        second.add("a");
        second.add("c");
        // The counts differ by 1 for a, 1 for b and 1 for c, giving 3.
        assertEquals(3.0, new MultisetManhattanDistance<String>().distance(first, second));
    }
}
