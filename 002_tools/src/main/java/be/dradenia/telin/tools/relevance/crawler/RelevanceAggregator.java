/*
 * Defines how one page's concept relevance degrees are merged into an entity's accumulated map.
 */
package be.dradenia.telin.tools.relevance.crawler;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;

import java.util.Map;

public interface RelevanceAggregator {
	
	public Map<Concept, Double> aggregate(
			Map<Concept, Double> entityConceptRelevanceMatrix,
			Map<Concept, Double> pageConceptRelevanceMatrix);
	
}
