/*
 * Scores a candidate multiset solution against a weighted multiset of source multisets. For one
 * element, the local methods add up the weight of the sources whose count of it is at or below the
 * solution's count (recall) or at or above it (precision). recall and precision apply these to
 * every element found in some source and fold the results with a t-norm, and fValue combines the
 * two. sumOfDistances and rankIndex are separate measures, and the class keeps no state.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.metrics.MultisetDistance;
import be.dradenia.telin.operator.unitaggregator.TNorm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Calculator<U> {
	/**
	 * Divides the summed weight of sources holding u at most multiplicity times by
	 * sources.cardinality(); e.g. sources weighted 1 and 2 where only the weight-2 one qualifies,
	 * with cardinality 3, give 2/3. A cardinality of 0 gives NaN.
	 */
	public double localRecall(Multiset<Multiset<U>> sources, int multiplicity, U u) {
		double localRecall = 0;
		int numOfSources = sources.cardinality();
		Iterator<Multiset<U>> sourceIterator = sources.keySet().iterator();
		while (sourceIterator.hasNext()) {
			Multiset<U> source = sourceIterator.next();
			int sourceMultiplicity = sources.get(source);
			if (source.get(u) <= multiplicity)
				localRecall += sourceMultiplicity;
		}
		//Factor in the number of sources
		localRecall /= numOfSources;
		return localRecall;
	}

	/**
	 * Same as localRecall with the test reversed: a source counts when it holds u at least
	 * multiplicity times.
	 */
	public double localPrecision(Multiset<Multiset<U>> sources, int multiplicity, U u) {
		double localPrecision = 0;
		int numOfSources = sources.cardinality();
		Iterator<Multiset<U>> sourceIterator = sources.keySet().iterator();
		while (sourceIterator.hasNext()) {
			Multiset<U> source = sourceIterator.next();
			int sourceMultiplicity = sources.get(source);
			if (source.get(u) >= multiplicity)
				localPrecision += sourceMultiplicity;
		}
		//Factor in the number of sources
		localPrecision /= numOfSources;
		return localPrecision;
	}

	public double recall(Multiset<Multiset<U>> sources, Multiset<U> solution, TNorm tnorm) {
		// The upperbound of the solution
		Multiset<U> upperSolution = new Multiset<U>();
		for (Multiset<U> source : sources.keySet()) {
			upperSolution = upperSolution.union(source);
		}
		// When no source has any element there is nothing to miss, so recall is 1.0 whatever the
		// solution holds.
		if (upperSolution.cardinality() == 0)
			return 1.0;
		List<Double> localRecallList = new ArrayList<Double>();
		// For each set element
		for (U u : upperSolution.keySet()) {
			// Only keys of the union are visited, so elements found only in the solution do not
			// affect the score.
			double localRecall = localRecall(sources, (int) solution.get(u), u);
			localRecallList.add(localRecall);
		}
		Double recall = tnorm.aggregate(localRecallList);
		return recall;
	}

	public double precision(Multiset<Multiset<U>> sources, Multiset<U> solution, TNorm tnorm) {
		// The upperbound of the solution
		Multiset<U> upperSolution = new Multiset<U>();
		for (Multiset<U> source : sources.keySet())
			upperSolution = upperSolution.union(source);
		// With no source elements, an empty solution scores 1.0 and any other solution scores 0.0.
		if (upperSolution.cardinality() == 0)
			if (solution.cardinality() == 0)
				return 1.0;
			else
				return 0.0;
		List<Double> localPrecisionList = new ArrayList<Double>();
		// For each set element
		for (U u : upperSolution.keySet()) {
			double localPrecision = localPrecision(sources, (int) solution.get(u), u);
			localPrecisionList.add(localPrecision);
		}
		double precision = tnorm.aggregate(localPrecisionList);
		return precision;
	}

	// Calculate measurement based on the harmonic average.
	public double fValue(Multiset<Multiset<U>> sources, Multiset<U> solution, TNorm tnorm) {
		double recall = recall(sources, solution, tnorm);
		double precision = precision(sources, solution, tnorm);
		// Harmonic mean, e.g. recall 0.5 and precision 1.0 give 1.0/1.5 ≈ 0.667; if both are 0 the
		// result is NaN.
		double fValue = 2.0 * recall * precision / (recall + precision);
		return fValue;
	}

	public double sumOfDistances(Multiset<Multiset<U>> sources, Multiset<U> solution, MultisetDistance<U> metric) {
		double sumOfDistances = 0.0;
		for (Multiset<U> source : sources.keySet()) {
			int sourceMultiplicity = sources.get(source);
			// Each distinct source's distance is weighted by how many times that source occurs.
			sumOfDistances += (sourceMultiplicity * metric.distance(source, solution));
		}
		return sumOfDistances;
	}

	public double rankIndex(Multiset<Multiset<U>> sources, Multiset<U> solution) {
		// Count the distinct multiplicities in the solution
		Set<Integer> buffer = new HashSet<Integer>();
		// Only distinct multiplicity values are kept, so counts {a:2, b:2, c:1} give 2.
		for (Integer i : solution.values())
			buffer.add(i);
		double solutionSize = buffer.size();
		// Count the number of elements in union
		UnionFuser<U> unionFuser = new UnionFuser<U>();
		Multiset<U> union = unionFuser.fuse(sources);
		double unionSize = union.multiplicityCut(1).cardinality();
		double rankIndex = solutionSize/unionSize;
		return rankIndex;
	}
}
