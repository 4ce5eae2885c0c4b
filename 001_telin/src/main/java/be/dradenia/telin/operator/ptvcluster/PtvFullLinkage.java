package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvaggregator.PtvConjunction;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Class implementing PTv full linkage. This algorithm refuses to put 2 objects in the same cluster if not all pairwise intel is positive.
 * 
 *
 * @param <T> The type of objects to be clustered
 */
public class PtvFullLinkage<T> extends PtvClusterAlgorithm<T>{
	/**
	 * Constructor to set the decision model and decisionMode
	 * 
	 * @param decisionModel The decision model
	 * @param decisionMode Mode of decision making (PT-v-intel, possible true+, certain true only)
	 */
	public PtvFullLinkage(DecisionModel decisionModel, int decisionMode) {
		super(decisionMode, decisionModel);
	}
	
	/**
	 * Default constructor with parameters set to certain true
	 */
	public PtvFullLinkage() {
		super(1, new DecisionModel(0.0f, 0.0f));
	}

	@Override
	public List<Multiset<T>> cluster(List<ObjectCouple<T>> listOfCouples) {
		//step 1: do single link clustering
		List<ObjectCouple<T>> copy = new ArrayList<>();
		copy.addAll(listOfCouples);
		PtvSingleLinkage<T> singleLinkClusterer = new PtvSingleLinkage<>(decisionModel,decisionMode);
		// Full-linkage groups can only be subsets of single-linkage clusters, so each cluster is
		// split on its own.
		List<Multiset<T>> clusters = singleLinkClusterer.cluster(copy);
		List<Multiset<T>> subClusters = new ArrayList<>();
		//step 2: look in each cluster if there are any negative couples
		for(int i = 0; i < clusters.size(); i++){
			System.out.println("Processing group "+i);
			Multiset<T> cluster = clusters.get(i);
			subClusters.addAll(split(cluster,listOfCouples));
		}
		return subClusters;
	}
	
	private List<Multiset<T>> split(Multiset<T> cluster,List<ObjectCouple<T>> listOfCouples){
		List<ObjectCouple<T>> copy = new ArrayList<>();
		copy.addAll(listOfCouples);
		//limit couples to those that are applicable
		for(int i = 0; i < copy.size(); i++){
			ObjectCouple<T> couple = copy.get(i);
			if(!cluster.containsKey(couple.getFirst()) || !cluster.containsKey(couple.getSecond())){
				copy.remove(i);
				i--;
			}
		}
		// Reverse of ObjectCouple's natural order, so index 0 holds the greatest couple.
		Collections.sort(copy);
		Collections.reverse(copy);
		ArrayList<Multiset<T>> groups = new ArrayList<>();
		//make a mapping from objects to index of its group
		Map<T, Integer> mapOfObjects = new HashMap<>();
		Iterator<T> objectIterator = cluster.keySet().iterator();
		while(objectIterator.hasNext()){
			//each object starts in its own singleton group
			T object = objectIterator.next();
			Multiset<T> singleton = new Multiset<>();
			singleton.add(object);
			groups.add(singleton);
			mapOfObjects.put(object, groups.size()-1);
		}
		// Unlike single linkage, unknown couples never start a merge here, whatever the mode.
		while(copy.size() > 0 && decisionModel.isTrue(copy.get(0).getBelief())){
			boolean stop = false, couplesLeft = true;
			ObjectCouple<T> couple = null;
			T o1 = null, o2 = null;
			while(!stop && couplesLeft){
				couple = copy.get(0);
				o1 = couple.getFirst();
				o2 = couple.getSecond();
				// Objects.equals compares the boxed group indices by value, not by Integer
				// identity.
				if(Objects.equals(mapOfObjects.get(o1), mapOfObjects.get(o2))){
					copy.remove(0);
					if(copy.size() == 0){
						couplesLeft = false;
					}
				} else {
					stop = true;
				}
			}
			// couplesLeft is false only when every remaining couple joined already grouped
			// objects; copy is then empty and the outer loop ends.
			if(couplesLeft){
				//merge multisets
				Integer index1 = mapOfObjects.get(o1);
				Integer index2 = mapOfObjects.get(o2);
				Multiset<T> mergedMultiset = groups.get(index1).sum(groups.get(index2));
				// The full list is used because copy has already lost couples that are needed to
				// check every pair.
				Ptv belief = mergeBelief(mergedMultiset, listOfCouples);
				// Merge only when the conjunction over all pairs in the merged group is true;
				// otherwise the couple is dropped and both groups stay apart.
				if(decisionModel.isTrue(belief)) {
					Multiset<T> mergedCluster = new Multiset<T>(mergedMultiset);
					//update mapping from object to index
					Iterator<T> iterator = groups.get(index2).keySet().iterator();
					while(iterator.hasNext()) {
						T nextObject = iterator.next();
						mapOfObjects.put(nextObject, index1);
					}
					//modify groups array
					groups.set(index1, mergedCluster);
					// Set to null rather than removed, so the indices in mapOfObjects stay valid.
					groups.set(index2, null);
				}
				copy.remove(0);
			}
		}
		//groups should now contain clusters and null values
		while(groups.contains(null)){
			groups.remove(null);
		}
		//make sure that singletons are also removed
		for(int i=0;i<groups.size();i++) {
			if(groups.get(i).cardinality()==1) {
				groups.remove(i);
				i--;
			}
		}
		return groups;
	}
	
	private Ptv mergeBelief(Multiset<T> multiset, List<ObjectCouple<T>> listOfCouples){
			Ptv conjunction = Ptv.TRUE; //initialized for 0 couples in the multiset
			PtvConjunction aggregator = new PtvConjunction();
			int numberOfCouples = 0;
			for(int i=0; i < listOfCouples.size(); i++) {
				ObjectCouple<T> couple = listOfCouples.get(i);
				if(multiset.containsKey(couple.getFirst()) && multiset.containsKey(couple.getSecond())) {
					conjunction = aggregator.aggregate(conjunction, couple.getBelief());
					numberOfCouples++;
				}
			}
			int n = multiset.cardinality();
			// Every unordered pair must have a couple: a group of 3 needs 3 couples and a group of
			// 4 needs 6. Fewer gives FALSE.
			if(numberOfCouples<(n*(n-1)/2)) {
				return Ptv.FALSE;
			} else {
				return conjunction;
			}
	}
}
