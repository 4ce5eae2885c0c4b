/*
 * Defines the check that decides, from a concept relevance map and an org unit, whether crawling
 * should continue.
 */
package be.dradenia.telin.tools.relevance.crawler;

import be.dradenia.telin.tools.extraction.automatic.OrgUnitConceptRelevanceMap;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;

import java.util.Map;

public interface CrawlerDecider {
	
	public boolean proceedWithCrawling(Map<Integer, OrgUnitConceptRelevanceMap> conceptMap, OrgUnit orgUnit);
	
}
