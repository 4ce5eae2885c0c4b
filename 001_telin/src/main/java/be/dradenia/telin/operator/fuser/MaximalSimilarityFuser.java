/*
 * Searches every multiset bounded by the union of the sources, with each element's count ranging
 * from 0 to its union count, and returns the one with the highest multiplicity-weighted average
 * similarity to the sources, using Jaccard similarity by default. The number of candidates is the
 * product of (count + 1) over all elements, and each one is scored against all sources.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.annotations.Bounded;
import be.dradenia.telin.operator.fuser.annotations.Idempotent;
import be.dradenia.telin.operator.unitmatcher.JaccardSimilarity;
import be.dradenia.telin.operator.unitmatcher.MultisetSimilarity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MaximalSimilarityFuser", propOrder={"similarityMeasure"})
@XmlRootElement(name="MaximalSimilarityFuser")
@Idempotent
@Bounded
public class MaximalSimilarityFuser<T> extends Fuser<Multiset<T>> {

	@XmlElement(name="SimilarityMeasure")
	private MultisetSimilarity<T> similarityMeasure;

	public MaximalSimilarityFuser(){
		similarityMeasure = new JaccardSimilarity<T>();
	}

	public MaximalSimilarityFuser(MultisetSimilarity<T> similarityMeasure){
		this.similarityMeasure = similarityMeasure;
	}

	@Override
	public Multiset<T> fuse(Multiset<Multiset<T>> sources) {

		// step 1, take the union of all possible elements
		Multiset<T> upperSolution = new Multiset<T>();
		Iterator<Multiset<T>> sourceIterator = sources.keySet().iterator();
		while(sourceIterator.hasNext()){
			Multiset<T> source = sourceIterator.next();
			upperSolution = upperSolution.union(source);
		}

		// The empty multiset is the baseline; it is returned if no candidate beats it strictly.
		double maxAvgSim = averageSimilarity(sources, new Multiset<T>());
		Multiset<T> bestSolution = new Multiset<T>();
		List<Multiset<T>> allSolutions = new ArrayList<Multiset<T>>();
		allSolutions.add(new Multiset<T>());


		for(T t : upperSolution.keySet()){
			// The size is fixed before extending, so only solutions built from earlier elements
			// are extended. For union {a:1, b:2}: [{}] becomes [{}, {a:1}], then b adds {b:1},
			// {a:1,b:1}, {b:2} and {a:1,b:2}, giving 6 = 2×3 candidates.
			int numOfSolutions = allSolutions.size();
			for(int i = 1; i <= upperSolution.get(t); i++){
				for(int j = 0; j < numOfSolutions; j++){
					// extend a copy of a solution which was already there
					Multiset<T> solution = new Multiset<T>(allSolutions.get(j));
					solution.put(t, i);
					allSolutions.add(solution);
					double avgSim = averageSimilarity(sources, solution);
					// A strict comparison means that, among equally good candidates, the first one
					// generated is kept.
					if(avgSim > maxAvgSim)
					{
						bestSolution = new Multiset<T>(solution);
						maxAvgSim = avgSim;
					}
				}
			}
		}

		return bestSolution;
	}

	// Weights each distinct source's similarity by its multiplicity and divides by the total
	// count: sources {S1:2, S2:1} with similarities 0.5 and 0.8 give (1.0 + 0.8) / 3 = 0.6.
	public double averageSimilarity(Multiset<Multiset<T>> sources, Multiset<T> solution){
		double avgSimilarity = 0;
		for(Multiset<T> source : sources.keySet())
			avgSimilarity += sources.get(source) *
					similarityMeasure.compare(source, solution);

		avgSimilarity /= sources.cardinality();

		return avgSimilarity;
	}

	public MultisetSimilarity<T> getSimilarityMeasure() {
		return similarityMeasure;
	}

	public void setSimilarityMeasure(MultisetSimilarity<T> similarityMeasure) {
		this.similarityMeasure = similarityMeasure;
	}

	@Override
	public Fuser<Multiset<T>> copy() {
		// The copy shares this similarity measure object rather than getting its own.
		return new MaximalSimilarityFuser<T>(similarityMeasure);
	}
}
