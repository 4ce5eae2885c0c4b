/*
 * Checks the unit-interval aggregators against values worked out by hand or by the power-mean
 * formula written in the test. The t-norms and power means get short lists, and one
 * WeightedPowerMean is unmarshalled from XML with its exponent and weights. LSP is built from GCD
 * operations, one of them with explicit weights. An input outside the unit interval and an input
 * count that Dplus does not accept must both throw IllegalArgumentException.
 */
package be.dradenia.telin.operator.unitaggregator;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The t-norms, the weighted power mean and the LSP aggregator on values of the unit interval.
 */
public class UnitAggregatorTest {

    @Test
    public void tNormsPowerMeansAndLsp() throws Exception {
        // The null entry is skipped: the minimum of 0.4 and 0.9 is 0.4.
        assertEquals(0.4, new MinTNorm().aggregate(Arrays.asList(0.4, null, 0.9)), 1e-9);
        assertEquals(0.2, new ProductTNorm().aggregate(Arrays.asList(0.5, 0.4)), 1e-9);
        // Sum minus one, floored at zero: 0.7 + 0.6 - 1 = 0.3, while 0.7 + 0.2 - 1 = -0.1 gives 0
        // on the next line.
        assertEquals(0.3, new LukasiewicsTNorm().aggregate(Arrays.asList(0.7, 0.6)), 1e-9);
        assertEquals(0.0, new LukasiewicsTNorm().aggregate(Arrays.asList(0.7, 0.2)), 1e-9);

        WeightedPowerMean mean = (WeightedPowerMean) JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(
                "<WeightedPowerMean r='2'><Weights><Weight>0.5</Weight><Weight>0.5</Weight></Weights></WeightedPowerMean>"));
        // With r = 2 and weights 0.5: (0.5 * 0.0625 + 0.5 * 1)^(1/2) = sqrt(0.53125).
        assertEquals(Math.sqrt(0.53125), mean.aggregate(Arrays.asList(0.25, 1.0)), 1e-9);
        // Without settings, the result equals the equal-weight arithmetic mean, (0.2 + 0.8) / 2.
        assertEquals(0.5, new WeightedPowerMean().aggregate(Arrays.asList(0.2, 0.8)), 1e-9);
        // With a negative exponent, a zero input pulls the mean down to zero.
        assertEquals(0.0, new WeightedPowerMean(-1.0).aggregate(Arrays.asList(0.0, 0.8)), 1e-9);
        // 1.5 lies outside the unit interval.
        assertThrows(IllegalArgumentException.class, () -> new WeightedPowerMean().aggregate(Arrays.asList(0.2, 1.5)));

        double r = -0.73;
        // The expected CA value is the power mean with exponent -0.73 and equal weights over the
        // three inputs.
        double expected = Math.pow((Math.pow(0.5, r) + Math.pow(0.8, r) + Math.pow(0.9, r)) / 3, 1 / r);
        assertEquals(expected, new LSP(LSP.GCDOperation.CA).aggregate(Arrays.asList(0.5, 0.8, 0.9)), 1e-9);
        // C acts as the minimum of the inputs and, on the next line, D as the maximum.
        assertEquals(0.5, new LSP(LSP.GCDOperation.C).aggregate(Arrays.asList(0.5, 0.8)), 1e-9);
        assertEquals(0.8, new LSP(LSP.GCDOperation.D).aggregate(Arrays.asList(0.5, 0.8)), 1e-9);
        // A with weights 0.25 and 0.75 is a weighted arithmetic mean: 0.25 * 0.3 + 0.75 * 0.7 =
        // 0.6.
        assertEquals(0.6, new LSP(LSP.GCDOperation.A, Arrays.asList(0.25, 0.75)).aggregate(Arrays.asList(0.3, 0.7)), 1e-9);
        // Dplus must reject a list of six inputs.
        assertThrows(IllegalArgumentException.class, () -> new LSP(LSP.GCDOperation.Dplus).aggregate(Arrays.asList(0.1, 0.2, 0.3, 0.4, 0.5, 0.6)));
    }

    /** Ten preferences with default equal weights are averaged, and C+ on four inputs uses its tabulated exponent -2.81. */
    @Test
    public void equalWeightsOfTenAndCplusOfFour() {
        List<Double> ten = Arrays.asList(0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0);
        // Ten inputs summing to 5.5 average to 0.55, so the default weight is 1/10 each.
        assertEquals(0.55, new WeightedPowerMean().aggregate(ten), 1e-9);

        double r = -2.81;
        double expected = Math.pow((Math.pow(0.5, r) + Math.pow(0.6, r) + Math.pow(0.8, r) + Math.pow(0.9, r)) / 4, 1 / r);
        assertEquals(expected, new LSP(LSP.GCDOperation.Cplus).aggregate(Arrays.asList(0.5, 0.6, 0.8, 0.9)), 1e-9);
    }
}
