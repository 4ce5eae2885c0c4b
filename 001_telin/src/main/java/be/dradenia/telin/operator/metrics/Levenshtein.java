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
        int[][] d = new int[s1.length() + 1][s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= s2.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            for (int j = 1; j <= s2.length(); j++) {
                int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
            }
        }
        return d;
    }
}
