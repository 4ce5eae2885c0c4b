package be.dradenia.telin.operator.metrics;

import be.dradenia.telin.operator.Metric;

import java.util.List;
import java.util.Objects;

/**
 * Levenshtein distance between two lists: the least number of element insertions, deletions and
 * substitutions that turn one into the other, each at cost 1. Elements are compared with equals.
 */
public class LevenshteinList extends Metric<Integer, List<?>> {

    @Override
    public Integer distance(List<?> a, List<?> b) {
        return computeDistanceMatrix(a, b)[a.size()][b.size()];
    }

    /**
     * Returns the table d[size of l1 + 1][size of l2 + 1], where d[i][j] is the distance between
     * the first i elements of l1 and the first j elements of l2.
     */
    public int[][] computeDistanceMatrix(List<?> l1, List<?> l2) {
        int[][] d = new int[l1.size() + 1][l2.size() + 1];
        for (int i = 0; i <= l1.size(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= l2.size(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= l1.size(); i++) {
            for (int j = 1; j <= l2.size(); j++) {
                int cost = Objects.equals(l1.get(i - 1), l2.get(j - 1)) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
            }
        }
        return d;
    }
}
