package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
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
 * Class implementing PTv single-linkage clustering.
 * 
 *
 * @param <T> The type of objects to be clustered
 */
public class PtvSingleLinkage<T> extends PtvClusterAlgorithm<T>{
	/**
	 * Constructor to set the decision model and decisionMode
	 * 
	 * @param decisionModel The decision model
	 * @param decisionMode Mode of decision making (PT-v-intel, possible true+, certain true only)
	 */
	public PtvSingleLinkage(DecisionModel decisionModel, int decisionMode) {
		super(decisionMode, decisionModel);
	}
	
	/**
	 * Default constructor with parameters set to certain true
	 */
	public PtvSingleLinkage() {
		super(1, new DecisionModel(0.0f, 0.0f));
	}

	@Override
	public List<Multiset<T>> cluster(List<ObjectCouple<T>> listOfCouples) {
		//sort couples, copy list
		List<ObjectCouple<T>> copy = new ArrayList<>();
		copy.addAll(listOfCouples);
		// Reverse of natural order, so index 0 holds the greatest couple.
		Collections.sort(copy);
		Collections.reverse(copy);
		ArrayList<Multiset<T>> groups = new ArrayList<>();
		//make a mapping from objects to index of its group
		Map<T, Integer> mapOfObjects = new HashMap<>();
		for(int i=0;i<copy.size();i++){
			ObjectCouple<T> couple = copy.get(i);
			T o1 = couple.getFirst();
			T o2 = couple.getSecond();
			if(!mapOfObjects.containsKey(o1)){
				Multiset<T> group = new Multiset<>();
				group.add(o1);
				groups.add(group);
				// mapOfObjects grows in step with groups, so its size gives the index of the group
				// just added.
				mapOfObjects.put(o1, mapOfObjects.size());
			}
			if(!mapOfObjects.containsKey(o2)){
				Multiset<T> group = new Multiset<>();
				group.add(o2);
				groups.add(group);
				mapOfObjects.put(o2, mapOfObjects.size());
			}
		}
		// Stops at the first couple that is not accepted; because the list is descending, later
		// couples are not examined.
		while(copy.size()>0 && (decisionModel.isTrue(copy.get(0).getBelief()) || (decisionMode==2 && decisionModel.isUnknown(copy.get(0).getBelief())))){
			boolean stop = false, couplesLeft = true;
			ObjectCouple<T> couple = null;
			T o1 = null, o2 = null;
			while(!stop && couplesLeft){
				couple = copy.get(0);
				o1 = couple.getFirst();
				o2 = couple.getSecond();
				// Couples inside one group are discarded. Objects.equals compares the boxed
				// indices by value. Nothing is merged in this round, so the outer loop checks that
				// the next couple is accepted before it is merged.
				if(Objects.equals(mapOfObjects.get(o1), mapOfObjects.get(o2))){
					copy.remove(0);
					couplesLeft = false;
				} else {
					stop = true;
				}
			}
			if(couplesLeft){
				//merge multisets
				Integer index1 = mapOfObjects.get(o1);
				Integer index2 = mapOfObjects.get(o2);
				Multiset<T> mergedMultiset = groups.get(index1).sum(groups.get(index2));
				Multiset<T> mergedCluster = new Multiset<T>(mergedMultiset);
				//update mapping from object to index
				Iterator<T> iterator = groups.get(index2).keySet().iterator();
				while(iterator.hasNext()) {
					T nextObject = iterator.next();
					mapOfObjects.put(nextObject, index1);
				}
				//modify groups array
				groups.set(index1, mergedCluster);
				// Null keeps every index in mapOfObjects valid until the end.
				groups.set(index2, null);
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
}
