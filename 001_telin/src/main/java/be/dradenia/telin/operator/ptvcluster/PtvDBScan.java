package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.datastructure.Ptv;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class implementing PTv-DBScan algorithm (Density-based spatial clustering of applications with noise).
 * 
 *
 * @param <T> The type of objects to be clustered
 */
public class PtvDBScan<T> extends PtvClusterAlgorithm<T> {
	/**
	 * Compared with the neighbourhood cardinality, which includes the object itself, so the object
	 * counts toward this threshold.
	 */
	private int minPoints = 2;
	private Map<T, Multiset<T>> objectMapping;
	private Set<T> visited;
	private Set<T> grouped;
	private Set<T> noise;
	
	/**
	 * Standard constructor with standard settings (certain true, minPoints=2).
	 */
	public PtvDBScan() {
		super(1, new DecisionModel(0.0f, 0.0f));
	}
	
	/**
	 * Constructor with the possibility to change the default settings
	 * 
	 * @param decisionMode Mode of decision making (PT-v-intel, possible true+, certain true only)
	 * @param decisionModel {@link DecisionModel} which transforms PTv-values to a True/False/Unknown decision 
	 */
	public PtvDBScan(int decisionMode,DecisionModel decisionModel) {
		super(decisionMode,decisionModel);
	}
	
	@Override
	public List<Multiset<T>> cluster(List<ObjectCouple<T>> listOfCouples) {
		//reset fields
		objectMapping = new HashMap<>();
		visited = new HashSet<>();
		grouped = new HashSet<>();
		noise = new HashSet<>();
		//process all couples according to definitions
		for(int i=0;i<listOfCouples.size();i++){
			ObjectCouple<T> couple = listOfCouples.get(i);
			Ptv ptv = couple.getBelief();
			// A couple is accepted if it is true, or unknown in mode 2. Objects with no accepted
			// couple are never keys, so they end up neither clustered nor noise.
			if(decisionModel.isTrue(ptv) || (decisionMode==2 && decisionModel.isUnknown(ptv))){
				//process couples according to decision model
				T first = couple.getFirst();
				T second = couple.getSecond();
				process(first, second);
				// Both directions, so the neighbourhood relation is symmetric.
				process(second, first);
			}
		}
		//search clusters
		List<Multiset<T>> listOfClusters = new ArrayList<>();
		Iterator<T> objectIterator = objectMapping.keySet().iterator();
		while(objectIterator.hasNext()) {
			T o = objectIterator.next();
			if(!visited.contains(o)) {
				visited.add(o);
				Multiset<T> neighbourhood = objectMapping.get(o);
				if(neighbourhood.cardinality()<minPoints) {
					// expand can still add a noise object to a later cluster as a border point; it
					// stays in noise.
					noise.add(o);
				} else {
					Multiset<T> group = expand(o);
					listOfClusters.add(group);
				}
			}
		}
		return listOfClusters;
	}
	
	private void process(T first,T second) {
		if(!objectMapping.containsKey(first)) {
			objectMapping.put(first, new Multiset<T>());
			objectMapping.get(first).add(first);
		}
		objectMapping.get(first).add(second);
	}
	
	private Multiset<T> expand(T o){
		Multiset<T> group = new Multiset<T>();
		//keep queue of neighbours of this object
		List<T> nList = new ArrayList<>();
		nList.addAll(objectMapping.get(o).keySet());
		//add this object itself
		group.add(o);
		grouped.add(o);
		//expand to neighbours
		for(int i=0;i<nList.size();i++){
			// nList grows while it is walked, so the index loop also visits appended neighbours;
			// repeats are filtered by visited and grouped.
			T nMember = nList.get(i);
			if(!visited.contains(nMember)){
				visited.add(nMember);
				Multiset<T> nMemberNeighbourhood = objectMapping.get(nMember);
				// Only core points extend the queue; border points join the group but do not
				// spread it.
				if(nMemberNeighbourhood.cardinality()>=minPoints) {
					nList.addAll(objectMapping.get(nMember).keySet());
				}
			}
			// An object already placed stays in its first cluster, so clusters are disjoint; a
			// shared border point goes to whichever cluster HashMap order reaches first.
			if(!grouped.contains(nMember)){
				group.add(nMember);
				grouped.add(nMember);
			}
		}
		return group;
	}
	
	/**
	 * Getter for minPoints
	 * 
	 * @return minPoints
	 */
	public int getMinPoints() {
		return minPoints;
	}

	/**
	 * Setter for minPoints.
	 * 
	 * @param minPoints The minimum number of neighbours an object needs to be labeled as a core point in the DBScan algorithm.
	 */
	public void setMinPoints(int minPoints) {
		this.minPoints = minPoints;
	}
}
