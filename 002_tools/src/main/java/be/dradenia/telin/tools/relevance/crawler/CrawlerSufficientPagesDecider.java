/*
 * Keeps crawling an org unit until it has at least a minimum number of relevant pages, two by
 * default; the concept map is never consulted.
 */
package be.dradenia.telin.tools.relevance.crawler;

import be.dradenia.telin.tools.extraction.automatic.OrgUnitConceptRelevanceMap;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;

import java.util.Map;

public class CrawlerSufficientPagesDecider implements CrawlerDecider {

	private int minimumNumberOfPages;
	
	public CrawlerSufficientPagesDecider() {
		this(2);
	}
	
	public CrawlerSufficientPagesDecider(int minimumNumberOfPages) {
		this.minimumNumberOfPages = minimumNumberOfPages;
	}
	
	@Override
	public boolean proceedWithCrawling(Map<Integer, OrgUnitConceptRelevanceMap> conceptMap, OrgUnit orgUnit) {
		// A missing org unit or page list counts as too few pages, so crawling continues. With the
		// default of 2, one page gives true and two or more give false.
		if(orgUnit == null) return true;
		if(orgUnit.getRelevantPages() == null) return true;
		if(orgUnit.getRelevantPages().size() >= minimumNumberOfPages) return false;
		return true;
	}

	public int getMinimumNumberOfPages() {
		return minimumNumberOfPages;
	}

	public void setMinimumNumberOfPages(int minimumNumberOfPages) {
		this.minimumNumberOfPages = minimumNumberOfPages;
	}

}
