/*
 * Aggregates a list of Ptv values with a discrete Sugeno integral, run once with each of two fuzzy
 * measures over sets of list positions. The values are sorted in Ptv order and scanned one way to
 * collect the necessity of false, then scanned in reverse for the necessity of true. Each
 * necessity is then turned into the opposite possibility. gammaTrue and gammaFalse must both be
 * set before aggregate is called.
 */
package be.dradenia.telin.operator.ptvaggregator;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.Aggregator;
import be.dradenia.telin.operator.DiscreteFuzzyMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Discrete Sugeno Integral for Ptvs. Calculates the necessity scores for True
 * and False and returns a Ptv with the possibility scores = 1 - necessity scores
 */
public class PtvDiscreteSugenoIntegral extends Aggregator<Ptv> {

    private DiscreteFuzzyMeasure<Integer> gammaTrue;
    private DiscreteFuzzyMeasure<Integer> gammaFalse;

    @Override
    public Ptv aggregate(List<Ptv> values) {
        // keep the original indices before sorting
        List<IndexedPtv> indexedValues = new ArrayList<>();
        // Positions are recorded before sorting because the measures are evaluated on sets of
        // original indices, not on sorted ranks.
        for (int i = 0; i < values.size(); i++) {
            indexedValues.add(new IndexedPtv(values.get(i), i));
        }
        Collections.sort(indexedValues);
        double necessityTrue = 0;
        double necessityFalse = 0;
        Set<Integer> beliefBaseTrue = new HashSet<>();
        Set<Integer> beliefBaseFalse = new HashSet<>();

        // calculate necessity false
        for (IndexedPtv iPtv : indexedValues) {
            beliefBaseFalse.add(iPtv.getIndex());
            double marginalNecessity = iPtv.getPtv().necessityFalse();
            double conditionalNecessity = gammaFalse.evaluate(beliefBaseFalse);
            // Keeps the max, over growing belief bases, of min(element necessity, measure of the
            // base). For example, one value with necessityFalse 0.4 and gammaFalse({0}) = 0.7
            // gives 0.4.
            necessityFalse = Math.max(necessityFalse, Math.min(marginalNecessity, conditionalNecessity));

        }

        // Reversing makes the true pass build its belief base from the other end of the order.
        Collections.reverse(indexedValues);
        // calculate necessity true
        for (IndexedPtv iPtv : indexedValues) {
            beliefBaseTrue.add(iPtv.getIndex());
            double marginalNecessity = iPtv.getPtv().necessityTrue();
            double conditionalNecessity = gammaTrue.evaluate(beliefBaseTrue);
            necessityTrue = Math.max(necessityTrue, Math.min(marginalNecessity, conditionalNecessity));
        }

        // Possibility of true is 1 minus necessity of false, and the other way round, so the
        // example gives 0.6. An empty list leaves both necessities at 0, which gives (1, 1).
        return new Ptv(1 - ((float) necessityFalse), 1 - ((float) necessityTrue));

    }

    public DiscreteFuzzyMeasure<Integer> getGammaTrue() {
        return gammaTrue;
    }

    public void setGammaTrue(DiscreteFuzzyMeasure<Integer> gammaTrue) {
        this.gammaTrue = gammaTrue;
    }

    public DiscreteFuzzyMeasure<Integer> getGammaFalse() {
        return gammaFalse;
    }

    public void setGammaFalse(DiscreteFuzzyMeasure<Integer> gammaFalse) {
        this.gammaFalse = gammaFalse;
    }

    private class IndexedPtv implements Comparable<IndexedPtv> {
        private Ptv ptv;
        private int index;

        public IndexedPtv(Ptv ptv, int index) {
            this.ptv = ptv;
            this.index = index;
        }

        public Ptv getPtv() {
            return ptv;
        }

        public void setPtv(Ptv ptv) {
            this.ptv = ptv;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public int compareTo(IndexedPtv o) {
            return ptv.compareTo(o.getPtv());
        }
    }
}
