package be.dradenia.telin.operator.metrics;

import be.dradenia.telin.operator.Metric;

/**
 * Levenshtein distance between two strings: the least number of single character insertions,
 * deletions and substitutions that turn one into the other, each at cost 1.
 */
public class Levenshtein extends Metric<Integer, String> {

    @Override
    public Integer distance(String a, String b) {
        return computeDistanceMatrix(a, b)[a.length()][b.length()];
    }

    /**
     * Returns the table d[length of s1 + 1][length of s2 + 1], where d[i][j] is the distance
     * between the first i characters of s1 and the first j characters of s2.
     */
    public static int[][] computeDistanceMatrix(String s1, String s2) {
        return new LevenshteinList().computeDistanceMatrix(s1.chars().boxed().toList(), s2.chars().boxed().toList());
    }
}
