package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvaggregator.PtvQuantifiedConjunction;
import be.dradenia.telin.operator.ptvmatcher.util.Mapping;
import be.dradenia.telin.operator.ptvmatcher.util.Point;
import be.dradenia.telin.operator.transformator.string.Splitter;
import be.dradenia.telin.operator.transformator.string.WordSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * This matcher first splits the two strings to compare in a set of tokens. These tokens are then compared by the matcher stored in
 * subMatcher, resulting in a matrix of pairwise token comparisons. <br/>
 * <p/>
 * This matching algorithm then selects the maximum Ptv of the matrix, and discards the corresponding row and column from the matrix. <br/>
 * The algorithm then selects the next maximum of the remaining submatrix. <br/>
 * If this maximum is in a row or column already discarded, it will ignore the
 * entry and select the next maximum. <br/>
 * The algorithm halts once there is no submatrix left, meaning that either all rows or all columns have been discarded (or both). The pruned rows and columns are then being assumed to have
 * a maximum Ptv of 0, and are added to the Ptv sequence. <br/>
 * <p/>
 * multiple maxima in the matrix are taken into account in a unique fashion. First, we find the set of maxima that share no rows nor columns. For any maximum in the initial maxima set, we select the
 * entry in the matrix and immediately discard the corresponding row and column, as explained earlier. <br/>
 * If we end up with a subset of the initial set of maxima of which each entry shares a row or column with any other member of the same set, we check if any of the maxima has a Ptv of zero. If so, we
 * assume this entry to be the first of all remaining entries to have a zero Ptv, and the whole subset to have zero Ptv. Because the rows
 * and colums of an entry with zero Ptv are considered to not contribute
 * to the aggregation, we can safely assume the subset to have Ptvs of zero for the entirety of the remaining entries of the matrix. <br/>
 * If there is only 1 maximum of the subset not belonging to the initial set of maxima we just add the corresponding
 * entry to the sequence of maxima without investigating the alternatives. <br/>
 * If the set of maxima has more than 1 member and does not contain any zeros, the algorithm tries all possible maxima, and makes them progress until a certain depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringMatcherII")
@XmlRootElement(name = "StringMatcherII")
public class StringMatcherII extends PtvMatcher<String> {

    /**
     * The splitter used to obtain a set of tokens for each string.
     */
    @XmlElement(name = "Splitter")
    private Splitter splitter;

    /**
     * The matcher used to compare tokens.
     */
    @XmlElement(name = "Submatcher")
    private PtvMatcher<String> subMatcher;

    /**
     * The maximum depth in the Mapping search tree.
     */
    @XmlAttribute
    private int searchDepth;

    /**
     * Describes the position of the point where the rate of the appliance weight signal changes.
     */
    @XmlAttribute
    private float alpha;

    /**
     * Describes the position of the point where the appliance weight is equal to delta.
     */
    @XmlAttribute
    private float beta;

    /**
     * The small positive constant used as the lowest weight.
     */
    @XmlAttribute
    private float delta;

    /**
     * The aggregator used to construct the final Ptv.
     */
    @XmlTransient
    private PtvQuantifiedConjunction aggregator;

    /**
     * When true, strings that share no identical token get FALSE at once, without the submatcher
     * ever comparing near-matching tokens.
     */
    @XmlAttribute
    private boolean quickFilter = true;

    /**
     * Constructs a new StringMatcherII.
     *
     * @param splitter   The splitter used to derive tokens from strings.
     * @param subMatcher The matcher used to compare tokens.
     */
    public StringMatcherII(Splitter splitter, PtvMatcher<String> subMatcher) {
        this.splitter = splitter;
        this.subMatcher = subMatcher;
        this.searchDepth = 2;
        // The aggregator is not serialized, so every constructor builds it here; its weights are
        // replaced on each compare call.
        this.aggregator = new PtvQuantifiedConjunction(null);
    }

    /**
     * JAXB needs this no-argument constructor. Alpha, beta and delta stay 0 until they are set.
     */
    public StringMatcherII() {
        this.splitter = new WordSplitter();
        this.subMatcher = new StringMatcherI();
        this.searchDepth = 2;
        this.aggregator = new PtvQuantifiedConjunction(null);
    }

    /**
     * Returns the Ptv that represents the outcome of a comparison between two Strings.
     *
     * @param s The first String to compare.
     * @param t The second String to compare.
     * @return The Ptv that expresses the outcome of the comparison between s and t.
     * @see be.dradenia.telin.datastructure.Ptv
     */
    @Override
    public Ptv compare(String s, String t) {

        if (s == null || t == null) {
            return super.handleMissingData(s, t);
        }

        // Empty strings are rejected before splitting. An input that splits into no tokens is
        // rejected separately below.
        if (s.length() == 0 || t.length() == 0) {
            return Ptv.FALSE;
        }

        Multiset<String> a = splitter.transform(s);
        Multiset<String> b = splitter.transform(t);

        if (a.cardinality() == 0 || b.cardinality() == 0) {
            return Ptv.FALSE;
        }

        if (quickFilter && a.intersection(b).cardinality() == 0) {
            return Ptv.FALSE;
        }

        // The weight vector has maxCard entries, and seq always ends with exactly maxCard Ptvs:
        // the shared tokens plus the larger remainder.
        int maxCard = Math.max(a.cardinality(), b.cardinality());
        int minCard = Math.min(a.cardinality(), b.cardinality());

        aggregator.setWeights(createWeightVector(maxCard, minCard));

        ArrayList<Ptv> seq = new ArrayList<Ptv>();

        // Each shared token occurrence counts once as TRUE. For example, "a a b" against "a c"
        // gives c = {a:1}, which leaves {a, b} and {c} to compare.
        Multiset<String> c = a.intersection(b);
        a = a.minus(c);
        b = b.minus(c);

        for (String r : c.keySet()) {
            for (int i = 0; i < c.get(r); i++) {
                seq.add(Ptv.TRUE);
            }
        }

        // After the swap, the rows belong to the smaller side, so every row can be matched to a
        // distinct column.
        if (a.cardinality() > b.cardinality()) {
            Multiset<String> temp = a;
            a = b;
            b = temp;
        }

        int aCard = a.cardinality();
        int bCard = b.cardinality();

        // With a DefaultMatcher, every remaining pair counts as FALSE. That gives c + bCard =
        // maxCard entries.
        if (subMatcher instanceof DefaultMatcher) {
            for (int i = 0; i < bCard; i++) {
                seq.add(Ptv.FALSE);
            }
        } else {

            // When aCard is 0, the matrix has no rows and the loop below never runs, so maximum()
            // never reads matrix[0].
            Ptv[][] matrix = new Ptv[aCard][bCard];

            // construct the pairwise Ptv matrix.
            int i = 0;
            int j = 0;
            for (String n : a.keySet()) {
                int countn = a.get(n);
                Ptv[] row = new Ptv[bCard];
                j = 0;
                for (String m : b.keySet()) {
                    int countm = b.get(m);

                    Ptv p = subMatcher.compare(n, m);

                    for (int k = 0; k < countm; k++) {
                        // assign the Ptv value p to the correct location in the matrix.
                        row[j + k] = p;
                    }
                    j += countm;
                }
                // A token with multiplicity n fills n consecutive rows, or n columns above, with
                // the same Ptv. Duplicate rows share one array, which is safe only because the
                // matrix is never written after this point.
                for (int l = 0; l < countn; l++) {
                    matrix[i + l] = row;
                }
                i += countn;
            }

            Mapping mainPath = new Mapping();

            // loop until every token of the smaller multiset has been matched.
            while (seq.size() < c.cardinality() + aCard) {

                ArrayList<Point> maxima = maximum(matrix, mainPath);

                boolean independent;
                // A maximum that shares no row or column with any other maximum is accepted
                // directly. Decrementing i after the removal keeps the next element from being
                // skipped.
                for (i = 0; i < maxima.size(); i++) {
                    independent = true;
                    Point point = maxima.get(i);
                    for (j = 0; j < maxima.size(); j++) {
                        if (i != j && (point.row == maxima.get(j).row || point.column == maxima.get(j).column)) {
                            independent = false;
                            break;
                        }
                    }
                    if (independent) {
                        seq.add(matrix[point.row][point.column]);
                        mainPath.add(point);
                        maxima.remove(i);
                        i--;
                    }
                }

                // All remaining maxima hold the same value. If that value is FALSE, every
                // unmatched cell is FALSE, so the remaining rows are padded with FALSE and the
                // search stops.
                if (maxima.size() > 0 && matrix[maxima.get(0).row][maxima.get(0).column].compareTo(Ptv.FALSE) == 0) {
                    while (seq.size() < c.cardinality() + aCard) {
                        seq.add(Ptv.FALSE);
                    }
                    break;
                } else {
                    if (maxima.size() == 1) {
                        Point point = maxima.get(0);
                        seq.add(matrix[point.row][point.column]);
                        mainPath.add(point);
                    } else {
                        if (maxima.size() > 0) {
                            ArrayList<Mapping> paths = new ArrayList<Mapping>();

                            for (i = 0; i < maxima.size(); i++) {
                                Mapping path = new Mapping();
                                path.addAll(mainPath);
                                path.add(maxima.get(i));
                                paths.add(path);
                            }

                            // Every candidate path starts with mainPath. After removeAll, only the
                            // newly chosen points remain, in the order they were chosen.
                            Mapping optimal = resolve(matrix, paths, 0);

                            optimal.removeAll(mainPath);

                            for (i = 0; i < optimal.size(); i++) {
                                seq.add(matrix[optimal.get(i).row][optimal.get(i).column]);
                            }

                            mainPath.addAll(optimal);
                        }
                    }
                }
            }

            // Columns of the larger side that no row matched count as FALSE. This brings seq up to
            // maxCard.
            for (i = 0; i < bCard - aCard; i++) {
                seq.add(Ptv.FALSE);
            }

        }

        Ptv p = aggregator.aggregate(seq);

        return p;
    }

    /**
     * @return The position of the point where the rate of the appliance weight signal changes.
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * @return The position of the point where the appliance weight is equal to delta.
     */
    public float getBeta() {
        return beta;
    }

    /**
     * @return The small positive constant used as the lowest weight.
     */
    public float getDelta() {
        return delta;
    }

    /**
     * @return The splitter used to derive tokens from strings.
     */
    public Splitter getSplitter() {
        return splitter;
    }

    /**
     * Set the position of the point where the rate of the appliance weight signal changes.
     *
     * @param alpha The new alpha position.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Sets the position of the point where the appliance weight is equal to delta.
     *
     * @param beta The new beta position.
     */
    public void setBeta(float beta) {
        this.beta = beta;
    }

    /**
     * Sets the delta constant used as the lowest weight.
     *
     * @param delta The new delta value.
     */
    public void setDelta(float delta) {
        this.delta = delta;
    }

    /**
     * Sets the maximum search depth used when resolving multiple maxima.
     *
     * @param searchDepth The new depth.
     */
    public void setSearchDepth(int searchDepth) {
        this.searchDepth = searchDepth;
    }

    /**
     * Sets the splitter used to obtain a set of tokens for each string.
     *
     * @param splitter The new splitter.
     */
    public void setSplitter(Splitter splitter) {
        this.splitter = splitter;
    }

    public boolean isQuickFilter() {
        return quickFilter;
    }

    public void setQuickFilter(boolean quickFilter) {
        this.quickFilter = quickFilter;
    }

    protected Float[] createWeightVector(int highestCardinality, int lowestCardinality) {

        Float[] term = new Float[highestCardinality];
        // The last cutoff1 weights are 1, the first x1 weights stay delta, and the weights in
        // between rise linearly. Example: with high=10, low=4, alpha=0.5, beta=0.5 and delta=0.1,
        // cutoff1=2 and cutoff2=7, giving 0.1 for indices 0-3, then 0.28, 0.46, 0.64, 0.82, then
        // 1, 1.
        int cutoff1 = (int) Math.ceil(alpha * lowestCardinality);
        int cutoff2 = Math.round(lowestCardinality + beta * (highestCardinality - lowestCardinality));

        Arrays.fill(term, delta);
        Arrays.fill(term, highestCardinality - cutoff1, highestCardinality, 1.0f);
        // elements between x1 and x2 are linearly dependant on their index.
        int x1 = highestCardinality - cutoff2;
        int x2 = highestCardinality - cutoff1;

        // When x1 equals x2, this loop is empty, so it never divides by zero.
        for (int i = x1; i < x2; i++) {
            term[i] = delta + (i - x1) * (1.0f - delta) / (x2 - x1);
        }

        return term;
    }

    protected ArrayList<Point> maximum(Ptv[][] matrix, Mapping path) {
        Ptv max = Ptv.FALSE;
        ArrayList<Point> points = new ArrayList<Point>();

        boolean[] rowMask = new boolean[matrix.length];
        // The matrix must have at least one row.
        boolean[] columnMask = new boolean[matrix[0].length];

        for (int i = 0; i < path.size(); i++) {
            rowMask[path.get(i).row] = true;
            columnMask[path.get(i).column] = true;
        }

        // The search starts at FALSE and collects ties, so unmatched cells equal to FALSE are
        // returned as well. The result is empty only when every row or every column is already
        // used by the path.
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (!rowMask[i] && !columnMask[j]) {
                    if (matrix[i][j].compareTo(max) > 0) {
                        max = matrix[i][j];
                        points.clear();
                        points.add(new Point(i, j));
                    } else {
                        if (matrix[i][j].compareTo(max) == 0) {
                            points.add(new Point(i, j));
                        }
                    }
                }
            }
        }

        return points;
    }

    protected Mapping resolve(Ptv[][] matrix, ArrayList<Mapping> paths, int depth) {
        // Once the depth limit is reached, the first surviving candidate wins, without further
        // look-ahead.
        if (depth >= searchDepth) {
            return paths.get(0);
        }

        // The path already matches every row, so there is nothing left to extend.
        if (paths.get(0).size() == matrix.length) {
            return paths.get(0);
        }

        ArrayList<Mapping> newPaths = new ArrayList<Mapping>();
        ArrayList<Ptv> buffer = new ArrayList<Ptv>();

        Mapping temp;
        for (int i = 0; i < paths.size(); i++) {
            ArrayList<Point> points = maximum(matrix, paths.get(i));
            for (int j = 0; j < points.size(); j++) {
                temp = new Mapping();
                temp.addAll(paths.get(i));
                temp.add(points.get(j));
                // A path reached from several parents is kept only once, so its value is not
                // counted twice in buffer.
                if (!newPaths.contains(temp)) {
                    buffer.add(matrix[points.get(j).row][points.get(j).column]);
                    newPaths.add(temp);
                }
            }
        }

        if (!buffer.isEmpty()) {
            Ptv maximum = Collections.max(buffer);

            // When the best extension is FALSE, all remaining cells are FALSE and the choice no
            // longer changes the result.
            if (maximum.compareTo(Ptv.FALSE) == 0) {
                return newPaths.get(0);
            }

            // Only paths whose newest point reaches the best value survive. Ties are carried on to
            // the next depth.
            for (int i = 0; i < newPaths.size(); i++) {
                Point lastPoint = newPaths.get(i).get(newPaths.get(i).size() - 1);
                if (matrix[lastPoint.row][lastPoint.column].compareTo(maximum) < 0) {
                    newPaths.remove(i);
                    i--;
                }
            }
        }

        if (newPaths.size() == 1) {
            return newPaths.get(0);
        }

        if (newPaths.get(0).size() == matrix.length) {
            return newPaths.get(0);
        }

        return resolve(matrix, newPaths, depth + 1);

    }

    @Override
    public double getCost() {
        return 30.0;
    }


}
