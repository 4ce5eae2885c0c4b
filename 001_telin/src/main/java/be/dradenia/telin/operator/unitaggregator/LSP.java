/*
 * Aggregates preferences with a weighted power mean whose exponent is chosen by operation and list
 * size. aggregate hands the list and stored weights to Lsp, which looks up the exponent with getR,
 * builds a WeightedPowerMean and delegates to it.
 */
package be.dradenia.telin.operator.unitaggregator;

import be.dradenia.telin.operator.Aggregator;

import java.util.List;

public class LSP extends Aggregator<Double> {
	private GCDOperation operation;
	/**
	 * Null leaves weighting to WeightedPowerMean, which then gives every preference the weight
	 * 1/n.
	 */
	private List<Double> weights=null;

	public enum GCDOperation{D,Dplus,DA,Dmin,A,Cmin,CA,Cplus,C};
	
	public LSP(GCDOperation operation) {
		super();
		this.operation = operation;
	}
	
	public LSP(GCDOperation operation, List<Double> weights) {
		super();
		this.operation = operation;
		this.weights = weights;
	}

	
	/**
	 * A larger exponent pulls the mean toward the maximum and a smaller one toward the minimum. D
	 * gives +∞ (max), C gives −∞ (min) and A gives 1 (arithmetic mean), for any n. The remaining
	 * operations take a value from the table for n from 2 to 5; for example, Dplus with n=3 gives
	 * 11.09.
	 */
	private Double getR(GCDOperation operation, int n){
		double r;
		
		if(operation==GCDOperation.D) {
			r = Double.POSITIVE_INFINITY;
		} else if (operation==GCDOperation.C) {
			r =  Double.NEGATIVE_INFINITY;
		} else if(operation == GCDOperation.A) {
			r = 1;
		} else if(n==2) {
			if(operation==GCDOperation.Dplus) {
				r = 9.52;
			} else if(operation==GCDOperation.DA) {
				r = 3.93;
			} else if(operation==GCDOperation.Dmin) {
				r = 2.02;
			} else if(operation==GCDOperation.Cmin) {
				r = 0.26;
			} else if(operation==GCDOperation.CA) {
				r = -0.72;
			} else if(operation==GCDOperation.Cplus) {
				r = -3.51;
			} else {
				throw new IllegalArgumentException("Given operation is not supported by this function");
			}
		} else if (n==3) {
			if(operation==GCDOperation.Dplus) {
				r = 11.09;
			} else if(operation==GCDOperation.DA) {
				r = 4.45;
			} else if(operation==GCDOperation.Dmin) {
				r = 2.19;
			} else if(operation==GCDOperation.Cmin) {
				r = 0.20;
			} else if(operation==GCDOperation.CA) {
				r = -0.73;
			} else if(operation==GCDOperation.Cplus) {
				r = -3.11;
			} else {
				throw new IllegalArgumentException("Given operation is not supported by this function");
			}
		} else if (n==4) {
			if(operation==GCDOperation.Dplus) {
				r = 12.28;
			} else if(operation==GCDOperation.DA) {
				r = 4.82;
			} else if(operation==GCDOperation.Dmin) {
				r = 2.30;
			} else if(operation==GCDOperation.Cmin) {
				r = 0.17;
			} else if(operation==GCDOperation.CA) {
				r = -0.71;
			} else if(operation==GCDOperation.Cplus) {
				r = -2.81;
			} else {
				throw new IllegalArgumentException("Given operation is not supported by this function");
			}
		} else if (n==5) {
			if(operation==GCDOperation.Dplus) {
				r = 13.16;
			} else if(operation==GCDOperation.DA) {
				r = 5.09;
			} else if(operation==GCDOperation.Dmin) {
				r = 2.38;
			} else if(operation==GCDOperation.Cmin) {
				r = 0.16;
			} else if(operation==GCDOperation.CA) {
				r = -0.67;
			} else if(operation==GCDOperation.Cplus) {
				r = -2.61;
			} else {
				throw new IllegalArgumentException("Given operation is not supported by this function");
			}
		} else {
			// List sizes outside 2 to 5 have no table entry, so an empty or one-element list
			// throws here unless the operation is D, C or A.
			throw new IllegalArgumentException("Given operation is not supported by this function");
		}
		return r;
	}

	private double Lsp(GCDOperation operation, List<Double> preferences, List<Double> weights) {
		double r = getR(operation, preferences.size());
		
		// Given weights must have the same size as the preferences and sum to 1, or
		// WeightedPowerMean throws.
		WeightedPowerMean wpm = new WeightedPowerMean(weights, r);
		
		return wpm.aggregate(preferences);
	}
	
	@Override
	public Double aggregate(List<Double> container) {
		return Lsp(operation, container, weights);
	}
}
