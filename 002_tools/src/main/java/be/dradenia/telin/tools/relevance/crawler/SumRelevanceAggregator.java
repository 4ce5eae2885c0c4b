package be.dradenia.telin.tools.relevance.crawler;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;

import java.util.Map;

public class SumRelevanceAggregator implements RelevanceAggregator {
	
	/**
	 * Adds page degrees into the entity map in place and returns that map; 0.4 then 0.7 for one
	 * concept gives 1.1. Sums are not capped.
	 */
	@Override
	public Map<Concept, Double> aggregate(
			Map<Concept, Double> entityConceptRelevanceMatrix,
			Map<Concept, Double> pageConceptRelevanceMatrix) {

		/**
		 * The relevance degrees to the concepts are summed
		 * to form the relevance degrees of the entities.
		 */
		
		for(Map.Entry<Concept, Double> entry : pageConceptRelevanceMatrix.entrySet()) {
			Concept relatedConcept = entry.getKey();
			Double pageToConceptRelevance = entry.getValue();
			
			if(!entityConceptRelevanceMatrix.containsKey(relatedConcept)) {
				// the concept is new for the entity
				// just add the relevance degree
				entityConceptRelevanceMatrix.put(relatedConcept, pageToConceptRelevance);
			} else {
				// add the result to the relevance degrees of the entity
				entityConceptRelevanceMatrix.put(relatedConcept, 
						entityConceptRelevanceMatrix.get(relatedConcept) + pageToConceptRelevance);
			}
		}
		
		return entityConceptRelevanceMatrix;
		
	}

}
