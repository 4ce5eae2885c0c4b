/*
 * Conjoins a list of Ptv values after weakening each one by a weight chosen by its rank in Ptv
 * sort order.
 */
package be.dradenia.telin.operator.ptvaggregator;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.Aggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Quantified conjunction for Ptvs.
 */
public class PtvQuantifiedConjunction extends Aggregator<Ptv> {

    private Float[] weights;

    public PtvQuantifiedConjunction(Float[] weights) {
        this.weights = weights;
    }

    public void setWeights(Float[] weights) {
        this.weights = weights;
    }

    @Override
    public Ptv aggregate(List<Ptv> ptvs) {
        // copy list and sort
        List<Ptv> listPtvs = new ArrayList<>();
        // A copy is sorted so that the caller's list keeps its order. weights needs at least as
        // many entries as ptvs.
        listPtvs.addAll(ptvs);
        Collections.sort(listPtvs);

        Ptv result = Ptv.TRUE;
        PtvConjunction bc = new PtvConjunction();
        for (int i = 0; i < listPtvs.size(); i++) {
            Ptv p = listPtvs.get(i);
            if (!(Math.abs(weights[i] - 1) < Float.MIN_VALUE)) {
                // A weight other than 1 replaces the value with (1, min(weight, possibility
                // false)). Weight 0 gives (1, 0), which leaves the running conjunction unchanged.
                p = new Ptv(1, Math.min(weights[i], p.getPossibilityFalse()));
            }
            result = bc.aggregate(p, result);
        }

        return result;
    }
}
