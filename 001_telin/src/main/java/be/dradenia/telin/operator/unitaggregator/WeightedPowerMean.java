package be.dradenia.telin.operator.unitaggregator;

import be.dradenia.telin.operator.Aggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "WeightedPowerMean")
@XmlRootElement(name = "WeightedPowerMean")
public class WeightedPowerMean extends Aggregator<Double> {
	@XmlElementWrapper(name = "Weights")
	@XmlElement(name = "Weight")
	private List<Double> weights = null;

	@XmlAttribute
	private Double r = null;

	/**
	 * Initialises this weighted power mean with an arithmetic average.
	 */
	public WeightedPowerMean() {
		super();
		this.r = 1.0;
	}

	/**
	 * Initialises this weighted power mean with the specified weights and mean.
	 * 
	 * @param weights
	 *            the weights of the weighted power mean.
	 * @param r
	 *            the power to use from which a mean follows.
	 */
	public WeightedPowerMean(List<Double> weights, Double r) {
		super();
		this.weights = weights;
		this.r = r;
	}

	/**
	 * Initialises this unweighted power mean with the specified mean.
	 * 
	 * @param r
	 *            the power to use from which a mean follows.
	 */
	public WeightedPowerMean(Double r) {
		// Weights stay null, so aggregate uses equal weights.
		this.r = r;
	}

	@Override
	public Double aggregate(List<Double> preferences) {
		// Without weights every preference gets 1/n, e.g. four preferences get 0.25 each.
		if (weights == null) {
			return CalculateWeightedPowerMean(preferences, r);
		} else {
			return CalculateWeightedPowerMean(preferences, weights, r);
		}
	}

	private double CalculateWeightedPowerMean(List<Double> preferences, List<Double> weights, Double r) {
		if (weights.size() != preferences.size()) {
			throw new IllegalArgumentException("Weights and preferences should have same length");
		}

		// Is the sum of weights equal to 1?
		double sum = 0;
		for (double w : weights) {
			sum += w;
		}

		// The sum may differ from 1 only by the rounding error of adding the weights in double arithmetic.
		if (Math.abs(sum - 1) > weights.size() * Math.ulp(1.0)) {
			throw new IllegalArgumentException("Sum of weights should be 1");
		}

		// Are all preferences within the bounds [0,1]?
		for (double p : preferences) {
			// This return happens inside the range check loop, so preferences after a zero are not
			// checked.
			if (r < 0.0 && p == 0.0) {
				/*
				 * If r<0 and p=0 then the result is 0. As p is also checked for lying
				 * outside the [0,1]-domain, this case is handled here.
				 */
				return 0.0;
			} else if (p < 0 || p > 1) {
				throw new IllegalArgumentException("Preferences should be element of [0,1]");
			}
		}

		// The infinite exponents skip the power sum, so weights play no part in these two cases.
		if (r == Double.NEGATIVE_INFINITY) {
			// limit is equal to min operator
			return Collections.min(preferences);
		} else if (r == Double.POSITIVE_INFINITY) {
			// limit is equal to max operator
			return Collections.max(preferences);
		}

		// Example: weights 0.5 and 0.5, preferences 0.25 and 1, r = 2 give sqrt(0.5*0.0625 +
		// 0.5*1) = sqrt(0.53125), about 0.729.
		double temp = 0;
		for (int i = 0; i < weights.size(); i++) {
			temp += weights.get(i) * Math.pow(preferences.get(i), r);
		}
		return Math.pow(temp, 1 / r);

	}

	/**
	 * An empty list produces no weights, their sum is 0, and the call throws "Sum of weights
	 * should be 1".
	 */
	private double CalculateWeightedPowerMean(List<Double> preferences, Double r) {
		ArrayList<Double> weights = new ArrayList<Double>();
		for (int i = 0; i < preferences.size(); i++) {
			weights.add(1 / ((double) preferences.size()));
		}

		return CalculateWeightedPowerMean(preferences, weights, r);
	}

	public List<Double> getWeights() {
		return weights;
	}

	public void setWeights(List<Double> weights) {
		this.weights = weights;
	}

	public Double getR() {
		return r;
	}

	public void setR(Double r) {
		this.r = r;
	}
}
