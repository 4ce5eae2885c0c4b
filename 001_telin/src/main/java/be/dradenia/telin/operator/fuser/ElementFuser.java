package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fuses multisets one element at a time: every element of every source gets a list of its counts,
 * one entry per source copy, and the subclass's process() turns that list into the output count.
 */
public abstract class ElementFuser<T> extends Fuser<Multiset<T>> {

	@Override
	public Multiset<T> fuse(Multiset<Multiset<T>> sources) {

		// step 1, take the union of all possible elements
		Multiset<T> upperSolution = new Multiset<T>();
		// The union covers every element that any source has, so each element is looked at in
		// every source, including sources that lack it.
		Iterator<Multiset<T>> sourceIterator = sources.keySet().iterator();
		while(sourceIterator.hasNext()){
			Multiset<T> source = sourceIterator.next();
			upperSolution = upperSolution.union(source);
		}

		Multiset<T> solution = new Multiset<T>();
		sourceIterator = sources.keySet().iterator();

		Map<T, List<Integer>> elementMap = new HashMap<T, List<Integer>>();
		int cardinality = 0;
		while(sourceIterator.hasNext()){
			Multiset<T> source = sourceIterator.next();
			// The number of times this same multiset occurs among the sources.
			int sourceMultiplicity = sources.get(source);
			cardinality+=sourceMultiplicity;
			// Each element gets sourceMultiplicity entries, so repeated sources weigh more.
			// Example: sources {A:2, B:1} with A={x:1} and B={x:3} give x the list [1,1,3].
			Iterator<T> elementIterator = upperSolution.keySet().iterator();
			while(elementIterator.hasNext()){
				T u = elementIterator.next();
				int elementMultiplicity = source.get(u);

				if(!elementMap.containsKey(u))
					elementMap.put(u, new ArrayList<Integer>());

				//add (sourceMultiplicity) times the elementMultiplicity
				for(int i = 0; i < sourceMultiplicity; i++)
					elementMap.get(u).add(elementMultiplicity);
			}
		}

		Iterator<T> elementIterator = elementMap.keySet().iterator();
		while(elementIterator.hasNext()){
			T u = elementIterator.next();

			// The order of the list follows the iteration order of sources.
			int solutionMultiplicity = process(elementMap.get(u));
			// Elements whose processed count is zero or less are left out of the result.
			if(solutionMultiplicity > 0)
				solution.put(u, solutionMultiplicity);
		}

		return solution;
	}

	/**
	 * Here the actual collection of elements is taken and is merged according to a certain algorithm.
	 * @param multiplicities the collection of element multiplicities
	 * @return an integer representing the merged elements
	 */
	protected abstract int process(List<Integer> multiplicities);
}
