/*
 * Aligns a list of strings by inserting the alignChar gap character so that every returned string
 * has the same length and matching characters line up. Both modes align the closest pair by
 * Levenshtein distance first, using alignStrings to walk back through an edit-distance matrix.
 * They then add the other strings one at a time through alignStringsByLesserEvil, which tries each
 * aligned string as the anchor and keeps the cheapest result. The modes differ only in the order
 * of adding, and the output is not in input order.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;
import be.dradenia.telin.operator.metrics.Levenshtein;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "StringAligner")
@XmlRootElement(name = "StringAligner")
public class StringAligner extends Transformator<List<String>, List<String>> {

    /**
     * Values for mode; transform treats any other value like SIMPLE_ITERATIVE.
     */
    public final static int SIMPLE_ITERATIVE = 1;
    public final static int OPTIMIZED_ITERATIVE = 2;
    @XmlAttribute
    private int mode;
    /**
     * Gap character inserted into a string where it has no counterpart character; defaults to '*'.
     */
    @XmlAttribute
    private Character alignChar;

    public StringAligner() {
        // 1 is SIMPLE_ITERATIVE.
        this.mode = 1;
        this.alignChar = new Character('*');
    }

    @Override
    public List<String> transform(List<String> t) {
        switch (this.mode) {
            case SIMPLE_ITERATIVE:
                return (this.simpleIterativeStringAlignment(t));
            case OPTIMIZED_ITERATIVE:
                // A failure in optimized mode, including the RuntimeException from alignStrings,
                // is logged, and control leaves the switch and falls to the simple mode below.
                try {
                    return (this.optimizedIterativeStringAlignment(t));
                } catch (Exception ex) {
                    Logger.getLogger(StringAligner.class.getName()).log(Level.SEVERE, null, ex);
                }
        }

        return (this.simpleIterativeStringAlignment(t));
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Character getAlignChar() {
        return this.alignChar;
    }

    public void setAlignChar(Character alignChar) {
        this.alignChar = alignChar;
    }

    /**
     * After the closest pair, each round adds the unprocessed string whose truncated average
     * distance to the chosen strings is smallest, the earliest winning ties. Distances use the
     * original strings, not the gapped ones, at one Levenshtein call per unprocessed and processed
     * pair each round.
     */
    public List<String> simpleIterativeStringAlignment(List<String> strings) {
        // Zero or one string: the same list object is returned, unaligned.
        if (strings.size() < 2) {
            return strings;
        }
        List<String> unprocessed = new ArrayList<String>();
        unprocessed.addAll(strings);

        List<String> processed = new ArrayList<String>();
        List<String> aligned = new ArrayList<String>();

        int index1 = -1;
        int index2 = -2;
        int shortest = Integer.MAX_VALUE;
        int distance;

        for (int i = 0; i < unprocessed.size(); i++) {
            for (int j = i + 1; j < unprocessed.size(); j++) {
                if (i != j) {
                    distance = new Levenshtein().distance(unprocessed.get(i), unprocessed.get(j));
                    // The strict comparison keeps the first closest pair in (i, j) order on ties.
                    if (distance < shortest) {
                        index1 = i;
                        index2 = j;
                        shortest = distance;
                    }

                }
            }
        }

        // The larger index is removed first so the smaller one still points at the same string;
        // processed thus holds the later string first.
        processed.add(unprocessed.remove(Math.max(index1, index2)));
        processed.add(unprocessed.remove(Math.min(index1, index2)));
        // subList(1, 2) is a one-element list holding the other string of the pair, which becomes
        // the first anchor.
        aligned = this.alignStringsByLesserEvil(processed.get(0), processed.subList(1, 2));

        while (unprocessed.size() > 0) {
            int smallestAvgDistance = Integer.MAX_VALUE;
            int smallestIndex = -1;

            // With one string left there is nothing to compare, so it is taken directly.
            if (unprocessed.size() == 1) {
                smallestIndex = 0;
            } else {
                for (int i = 0; i < unprocessed.size(); i++) {
                    int avgDistance = 0;

                    for (String s : processed) {
                        avgDistance += new Levenshtein().distance(unprocessed.get(i), s);
                    }

                    // Integer division truncates: distances 3 and 4 to two processed strings
                    // average to 3.
                    avgDistance = avgDistance / processed.size();

                    if (avgDistance < smallestAvgDistance) {
                        smallestAvgDistance = avgDistance;
                        smallestIndex = i;
                    }
                }
            }

            String toProcess = unprocessed.remove(smallestIndex);
            processed.add(toProcess);
            // Each call returns one more string than aligned holds, with toProcess's gapped
            // version first.
            aligned = alignStringsByLesserEvil(toProcess, aligned);
        }

        return aligned;
    }

    /**
     * Same pipeline as the simple mode, but every string is sorted once by its distance to a
     * starter string and then added in that order, so no averages are recomputed per round. The
     * throws clause comes from IndexPair.getOtherIndex.
     */
    public List<String> optimizedIterativeStringAlignment(List<String> strings) throws Exception {
        if (strings.size() < 2) {
            return strings;
        }
        List<String> unprocessed = new ArrayList<String>();
        unprocessed.addAll(strings);

        List<String> processed = new ArrayList<String>();
        List<String> aligned = new ArrayList<String>();

        int distance;
        // Keys follow IndexPair.compareTo, so iteration runs (0,1), (0,2), ..., (1,2), ... and
        // ties in the search below go to the earliest pair.
        TreeMap<IndexPair, Integer> distances = new TreeMap<IndexPair, Integer>();
        for (int i = 0; i < unprocessed.size(); i++) {
            for (int j = i + 1; j < unprocessed.size(); j++) {
                if (i != j) {
                    distance = new Levenshtein().distance(unprocessed.get(i), unprocessed.get(j));
                    IndexPair ip = new IndexPair(i, j);
                    distances.put(ip, distance);
                }
            }
        }
        IndexPair closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (IndexPair ip : distances.keySet()) {
            if (distances.get(ip) < closestDistance) {
                closest = ip;
                closestDistance = distances.get(ip);
            }
        }

        // The starter is the lower index of the closest pair, since IndexPair stores its indices
        // in ascending order.
        int starterIndex = closest.getIndex1();

        Collection<List<String>> sorted = new ArrayList<List<String>>();

        // Order the strings by their distance to the starter string
        TreeMap<Integer, List<String>> tempSort = new TreeMap<Integer, List<String>>();
        // Key 0 is seeded with the starter so it comes first; strings at distance 0 from it follow
        // in that list.
        tempSort.put(0, new ArrayList<String>());
        tempSort.get(0).add(unprocessed.get(starterIndex));
        for (IndexPair ip : distances.keySet()) {
            // Only pairs containing the starter carry a distance to it, and this guard means
            // getOtherIndex cannot throw here.
            if ((ip.index1 == starterIndex) || (ip.index2 == starterIndex)) {
                if (!tempSort.containsKey(distances.get(ip))) {
                    tempSort.put(distances.get(ip), new ArrayList<String>());
                }
                tempSort.get(distances.get(ip)).add(unprocessed.get(ip.getOtherIndex(starterIndex)));
            }
        }

        // unprocessed is rebuilt in ascending distance order, ties in index order, starting with
        // the starter.
        unprocessed.clear();
        for (Integer i : tempSort.keySet()) {
            List<String> l = tempSort.get(i);
            unprocessed.addAll(l);
        }

        // The starter and its nearest string form the first aligned pair, starter first.
        processed.add(unprocessed.remove(0));
        processed.add(unprocessed.remove(0));
        aligned = alignStringsByLesserEvil(processed.get(0), processed.subList(1, 2));

        while (unprocessed.size() > 0) {
            String toProcess = unprocessed.remove(0);
            processed.add(toProcess);
            aligned = alignStringsByLesserEvil(toProcess, aligned);
        }

        return aligned;
    }

    /**
     * Tries each string of aligned as the anchor: unaligned is aligned against it, the other
     * strings get the anchor's gaps, and the cost is the average distance from the new gapped
     * string to all others. The lowest cost wins, the first on ties. All strings in aligned must
     * share one length, because alignStrings copies their characters by the anchor's positions;
     * the result keeps that and holds aligned.size() + 1 strings.
     */
    private List<String> alignStringsByLesserEvil(String unaligned, List<String> aligned) {
        int lowestIndex = -1;
        double lowestAvgCost = Double.MAX_VALUE;
        ArrayList<String> optimallyAlignedStrings = new ArrayList<String>();

        for (int i = 0; i < aligned.size(); i++) {
            // A fresh list per anchor, because alignStrings overwrites its entries with their
            // gapped versions.
            List<String> coAligned = new ArrayList<String>();

            for (int j = 0; j < aligned.size(); j++) {
                if (j != i) {
                    coAligned.add(aligned.get(j));
                }
            }

            // Rows follow unaligned and columns the anchor, as alignStrings reads d[i][j].
            int[][] d = Levenshtein.computeDistanceMatrix(unaligned, aligned.get(i));

            String[] alignedStrings = alignStrings(unaligned, aligned.get(i), d, coAligned);
            
            // The cost starts with the gapped new string against the gapped anchor and then adds
            // it against each co-aligned string.
            double currentCost = new Levenshtein().distance(alignedStrings[0], alignedStrings[1]);
            
            for (String s : coAligned) {
                currentCost += new Levenshtein().distance(alignedStrings[0], s);
            }

            // Divided by the number of strings compared against; distances 2, 1 and 3 give 6 / 3 =
            // 2.0.
            currentCost = currentCost / (coAligned.size() + 1);

            // The strict comparison keeps the earliest anchor on ties.
            if (currentCost < lowestAvgCost) {
                optimallyAlignedStrings.clear();
                optimallyAlignedStrings.add(alignedStrings[0]);
                optimallyAlignedStrings.add(alignedStrings[1]);
                optimallyAlignedStrings.addAll(coAligned);
                lowestAvgCost = currentCost;
                lowestIndex = i;
            }
        }

        // Order: new string, anchor, then the remaining strings in their previous order.
        return optimallyAlignedStrings;
    }

    /**
     * Traces one edit path back from d[s1.length()][s2.length()] to d[0][0], building every string
     * reversed. Diagonal steps take a character from both; a step in i puts alignChar into s2 and
     * every coAlign string; a step in j puts alignChar into s1 and copies the coAlign characters
     * at s2's position. coAlign entries are replaced in place. If d holds prefix edit distances,
     * "ab" and "b" give "ab" and "*b".
     */
    private String[] alignStrings(String s1, String s2, int[][] d, List<String> coAlign) {
        int i = s1.length();
        int j = s2.length();

        // Writes both lengths to standard output on every call.
        System.out.println(i + ", " + j);

        StringBuffer s1buffer = new StringBuffer();
        StringBuffer s2buffer = new StringBuffer();
        StringBuffer[] coAlignBuffers = new StringBuffer[0];

        // With no co-aligned strings the array stays empty and the per-step loops do nothing.
        if ((coAlign != null) && (coAlign.size() > 0)) {
            coAlignBuffers = new StringBuffer[coAlign.size()];
            for (int k = 0; k < coAlignBuffers.length; k++) {
                coAlignBuffers[k] = new StringBuffer();
            }
        }

        // Walk the distance matrix back from the bottom-right corner
        while ((i != 0) || (j != 0)) {
            // Checked first, so a diagonal step is taken whenever the cost grew by one, which
            // covers a substitution.
            if ((i > 0) && (j > 0) && (d[i][j] - 1 == d[i - 1][j - 1])) {
                s1buffer.append(s1.charAt(i - 1));
                s2buffer.append(s2.charAt(j - 1));
                for (int k = 0; k < coAlignBuffers.length; k++) {
                    coAlignBuffers[k].append(coAlign.get(k).charAt(j - 1));
                }
                i--;
                j--;
            } else if ((i > 0) && (j > 0) && (d[i][j] == d[i - 1][j - 1]) && (s1.charAt(i - 1) == s2.charAt(j - 1))) {
                s1buffer.append(s1.charAt(i - 1));
                s2buffer.append(s2.charAt(j - 1));
                for (int k = 0; k < coAlignBuffers.length; k++) {
                    coAlignBuffers[k].append(coAlign.get(k).charAt(j - 1));
                }
                i--;
                j--;
            } else if ((i > 0) && (d[i][j] - 1 == d[i - 1][j])) {
                s1buffer.append(s1.charAt(i - 1));
                s2buffer.append(this.alignChar);
                for (int k = 0; k < coAlignBuffers.length; k++) {
                    coAlignBuffers[k].append(this.alignChar);
                }
                i--;
            } else if ((j > 0) && (d[i][j] - 1 == d[i][j - 1])) {
                s2buffer.append(s2.charAt(j - 1));
                s1buffer.append(this.alignChar);
                for (int k = 0; k < coAlignBuffers.length; k++) {
                    coAlignBuffers[k].append(coAlign.get(k).charAt(j - 1));
                }
                j--;
            } else {
                // No neighbouring cell accounts for d[i][j]; in optimized mode transform catches
                // this.
                throw (new RuntimeException("Should not occur"));
            }
        }

        String[] result = new String[2];

        // Reversed because the walk appended characters from the end toward the start.
        result[0] = s1buffer.reverse().toString();
        result[1] = s2buffer.reverse().toString();

        for (int k = 0; k < coAlign.size(); k++) {
            coAlign.set(k, coAlignBuffers[k].reverse().toString());
        }

        return (result);
    }

    /**
     * Unordered pair of list indices, stored with index1 <= index2, used as a TreeMap key for
     * pairwise distances.
     */
    private static class IndexPair implements Comparable<IndexPair> {

        private int index1;
        private int index2;

        public IndexPair(int i1, int i2) {
            if (i1 < i2) {
                index1 = i1;
                index2 = i2;
            } else {
                index1 = i2;
                index2 = i1;
            }
        }

        public String toString() {
            return ("(" + index1 + ";" + index2 + ")");
        }

        public int getIndex1() {
            return index1;
        }

        public int getIndex2() {
            return index2;
        }

        /**
         * Returns the partner of i; throws a checked Exception when i is neither index.
         */
        public int getOtherIndex(int i) throws Exception {
            if (index1 == i) {
                return index2;
            } else if (index2 == i) {
                return index1;
            } else {
                throw (new Exception("Given index not found in indexpair, could not give the other one as a result"));
            }
        }

        /**
         * Orders by index1, then index2, and returns 0 only for equal pairs, which the ordered
         * constructor makes consistent for swapped arguments.
         */
        @Override
        public int compareTo(IndexPair arg0) {
            if (index1 < arg0.index1) {
                return -1;
            } else if (index1 > arg0.index1) {
                return 1;
            } else {
                if (index2 < arg0.index2) {
                    return -1;
                } else if (index2 > arg0.index2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
