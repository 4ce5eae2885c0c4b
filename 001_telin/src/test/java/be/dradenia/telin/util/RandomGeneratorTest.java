package be.dradenia.telin.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The random generators.
 */
public class RandomGeneratorTest {

    /** Job: a Zipfian generator draws ranks from 1 up, each less often than the rank before it. */
    @Test
    public void zipfianRanksStartAtOneAndGetRarer() {
        RandomGenerator<Integer> generator = new ZipfianIntegerGenerator(4, 1);
        int[] counts = new int[4];
        for (int i = 0; i < 3000; i++)
            counts[generator.next()]++;
        assertEquals(0, counts[0]);
        // Ranks 1, 2 and 3 come in the ratio 1 : 1/2 : 1/3.
        assertEquals(3000 * 6 / 11, counts[1], 150);
        assertTrue(counts[1] > counts[2] && counts[2] > counts[3], counts[1] + " " + counts[2] + " " + counts[3]);
    }
}
