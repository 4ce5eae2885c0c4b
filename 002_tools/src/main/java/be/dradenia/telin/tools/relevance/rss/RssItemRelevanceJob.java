package be.dradenia.telin.tools.relevance.rss;

import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;
import be.dradenia.telin.tools.relevance.RelevanceJob;

/**
 * Holds one RSS item together with the filter composition and checker it is to be processed with.
 */
public class RssItemRelevanceJob implements RelevanceJob {
	
	private final RssItem item;
	private final RssItemRelevanceChecker relevanceChecker;
	private final FilterComposition filterComposition;
	
	public RssItemRelevanceJob(
			RssItem item,
			FilterComposition filterComposition,
			RssItemRelevanceChecker relevanceChecker) {
		this.item = item;
		this.filterComposition = filterComposition;
		this.relevanceChecker = relevanceChecker;
	}

	/**
	 * Links the item to the org units it mentions, once for each taxonomy.
	 */
	@Override
	public void execute() throws Exception {
		for (Taxonomy taxonomy : TaxonomyManager.sharedInstance().getTaxonomies()) {
			relevanceChecker.discoverEntitiesAndConcepts(item, taxonomy, OrgUnitManager.sharedInstance().getData());
		}
	}

	@Override
	public String toString() {
		return "";
	}
	
}
