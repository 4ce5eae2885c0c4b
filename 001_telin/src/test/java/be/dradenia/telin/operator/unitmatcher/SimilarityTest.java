/*
 * Compares the Jaccard and Tversky indices on two small multisets in which one element is
 * repeated.
 */
package be.dradenia.telin.operator.unitmatcher;

import be.dradenia.telin.datastructure.Multiset;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The similarity indices between multisets.
 */
public class SimilarityTest {

    @Test
    public void jaccardAndTverskyWeighTheDifferences() {
        Multiset<String> first = new Multiset<>();
        first.add("a", 2);
        first.add("b");
        Multiset<String> second = new Multiset<>();
        second.add("a");
        second.add("c");
        // The shared count is min(2, 1) = 1 for a, and the union takes the larger counts, 2 + 1 +
        // 1 = 4, giving 1/4.
        assertEquals(0.25, new JaccardSimilarity<String>().compare(first, second), 1e-9);
        assertEquals(1.0 / 7, new TverskySimilarity<String>().compare(first, second), 1e-9);
        // The two constructor parameters change how the differences weigh, which raises the score
        // from 1/7 to 1/5.
        assertEquals(1.0 / 5, new TverskySimilarity<String>(0.5, 0).compare(first, second), 1e-9);
        // A multiset compared with itself scores 1.
        assertEquals(1.0, new JaccardSimilarity<String>().compare(first, first), 1e-9);
    }
}
