/*
 * Combines two Ptv values as a conjunction, taking the lower possibility of true and the higher
 * possibility of false.
 */
package be.dradenia.telin.operator.ptvaggregator;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.AssociativeAggregator;

/**
 * Binary conjunction of two PTVs
 */
public class PtvConjunction extends AssociativeAggregator<Ptv> {
    @Override
    public Ptv aggregate(Ptv ptv1, Ptv ptv2) {
        // For example, (1, 0.3) and (0.6, 0.8) give (0.6, 0.8).
        float possibilityTrue = Math.min(ptv1.getPossibilityTrue(), ptv2.getPossibilityTrue());
        float possibilityFalse = Math.max(ptv1.getPossibilityFalse(), ptv2.getPossibilityFalse());
        return new Ptv(possibilityTrue, possibilityFalse);
    }
}
