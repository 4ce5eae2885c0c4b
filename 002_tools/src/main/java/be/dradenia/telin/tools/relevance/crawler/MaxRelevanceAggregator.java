package be.dradenia.telin.tools.relevance.crawler;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;

import java.util.Map;

public class MaxRelevanceAggregator implements RelevanceAggregator {
	
	/**
	 * Merges page degrees into the entity map in place, keeping the larger degree per concept;
	 * entity 0.4 and page 0.7 give 0.7. Returns the same map it was given.
	 */
	@Override
	public Map<Concept, Double> aggregate(
			Map<Concept, Double> entityConceptRelevanceMatrix,
			Map<Concept, Double> pageConceptRelevanceMatrix) {
		
		for(Concept relevantConcept : pageConceptRelevanceMatrix.keySet()) {
			Double relevanceDegree = pageConceptRelevanceMatrix.get(relevantConcept);
			if(entityConceptRelevanceMatrix.containsKey(relevantConcept)) {
				// keep the highest relevance degree for this concept
				if(entityConceptRelevanceMatrix.get(relevantConcept) < relevanceDegree) {
					entityConceptRelevanceMatrix.put(relevantConcept, relevanceDegree);
				}
			} else {
				// new concept, so add so it may be found again
				entityConceptRelevanceMatrix.put(relevantConcept, relevanceDegree);
			}
		}
		
		return entityConceptRelevanceMatrix;
		
	}

}
