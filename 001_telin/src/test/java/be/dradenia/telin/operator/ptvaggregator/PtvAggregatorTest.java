/*
 * Checks how three possibilistic truth values combine into one under a conjunction, a weighted
 * quantified conjunction and a Sugeno integral. It also checks how a null member and an empty list
 * are handled.
 */
package be.dradenia.telin.operator.ptvaggregator;

import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.DiscreteFuzzyMeasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The aggregators that combine several possibilistic truth values into one.
 */
public class PtvAggregatorTest {

    /**
     * Compares both possibilities within 1e-5, since expected values such as 2/3 are floats. The
     * Ptv's text serves as the failure message.
     */
    static void assertPtv(float possibilityTrue, float possibilityFalse, Ptv ptv) {
        assertEquals(possibilityTrue, ptv.getPossibilityTrue(), 1e-5, ptv.toString());
        assertEquals(possibilityFalse, ptv.getPossibilityFalse(), 1e-5, ptv.toString());
    }

    /** Job: the sub-beliefs of three attributes aggregated by conjunction, quantified conjunction and Sugeno integral. */
    @Test
    public void conjunctionsAndSugenoIntegral() {
        List<Ptv> beliefs = Arrays.asList(new Ptv(1, 0.2f), new Ptv(0.6f, 0.5f), Ptv.TRUE);
        // The conjunction takes the lowest possibility of true, 0.6, and the highest possibility
        // of false, 0.5.
        assertPtv(0.6f, 0.5f, new PtvConjunction().aggregate(beliefs));
        assertPtv(1, 0.5f, new PtvQuantifiedConjunction(new Float[] {0.5f, 1f, 1f}).aggregate(beliefs));
        assertPtv(1, 0.2f, new PtvQuantifiedConjunction(new Float[] {0.1f, 0.3f, 1f}).aggregate(beliefs));

        PtvDiscreteSugenoIntegral sugeno = new PtvDiscreteSugenoIntegral();
        DiscreteFuzzyMeasure<Integer> share = new DiscreteFuzzyMeasure<Integer>() {
            @Override
            public double evaluate(Set<Integer> set) {
                return set.size() / 3.0;
            }
        };
        sugeno.setGammaTrue(share);
        sugeno.setGammaFalse(share);
        // With the measure |set|/3, the true values 1, 1, 0.6 give max(min(1,1/3), min(1,2/3),
        // min(0.6,1)) = 2/3. The false values sorted from 0.5, then 0.2, give max(min(0.5,1/3),
        // min(0.2,2/3), …) = 1/3.
        assertPtv(2f / 3, 1f / 3, sugeno.aggregate(beliefs));

        List<Ptv> withNull = new ArrayList<>(beliefs);
        withNull.add(null);
        // Adding a null member leaves the conjunction of the three beliefs unchanged.
        assertPtv(0.6f, 0.5f, new PtvConjunction().aggregate(withNull));
        // An empty list with no weights aggregates to Ptv.TRUE.
        assertEquals(Ptv.TRUE, new PtvQuantifiedConjunction(new Float[0]).aggregate(new ArrayList<Ptv>()));
    }
}
