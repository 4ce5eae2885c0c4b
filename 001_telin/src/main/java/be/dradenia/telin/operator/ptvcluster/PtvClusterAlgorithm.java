package be.dradenia.telin.operator.ptvcluster;

import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.List;

/**
 * Abstract class that defines the general structure of a cluster algorithm.
 * 
 *
 * @param <T> The type of objects to be clustered
 */
public abstract class PtvClusterAlgorithm<T> {
	/**
	 * In the subclasses, mode 2 also accepts couples that the decision model marks unknown.
	 */
	protected int decisionMode;
	protected DecisionModel decisionModel;

	/**
	 * Normal constructor. 
	 * 
	 * @param decisionMode Mode of decision making (PT-v-intel, possible true+, certain true only)
	 * @param decisionModel {@link DecisionModel} which transforms PTv-values to a True/False/Unknown decision
	 */
	public PtvClusterAlgorithm(int decisionMode, DecisionModel decisionModel) {
		this.decisionModel = decisionModel;
		
		// Values other than 2 and 3 fall back to 1, so after construction the field holds 1, 2 or
		// 3.
		switch(decisionMode) {
		case 2:
			this.decisionMode = decisionMode;
			break;
		case 3:
			this.decisionMode = decisionMode;
			break;
		default:
			this.decisionMode = 1;
		}
	}
	
	/**
	 * Getter for the decision mode
	 * 
	 * @return The decision mode
	 */
	public int getDecisionMode() {
		return decisionMode;
	}

	/**
	 * Setter for the decision mode
	 * 
	 * @param decisionMode The decision mode
	 */
	public void setDecisionMode(int decisionMode) {
		// The value is stored as given, without the fallback to 1 that the constructor applies.
		this.decisionMode = decisionMode;
	}
	
	/**
	 * Getter for the decision model
	 * 
	 * @return The decision model
	 */
	public DecisionModel getDecisionModel() {
		return decisionModel;
	}

	/**
	 * Setter for the decision model
	 * 
	 * @param decisionModel The decision model
	 */
	public void setDecisionModel(DecisionModel decisionModel) {
		this.decisionModel = decisionModel;
	}

	/**
	 * Clustering algorithms call this method to find clusters of objects.
	 * 
	 * @param listOfCouples List of couples with associated PTv-values
	 * @return The found clusters
	 */
	public abstract List<Multiset<T>> cluster(List<ObjectCouple<T>> listOfCouples);
}
