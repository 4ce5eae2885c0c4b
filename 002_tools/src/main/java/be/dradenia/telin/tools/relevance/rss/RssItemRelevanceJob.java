package be.dradenia.telin.tools.relevance.rss;

import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;
import be.dradenia.telin.tools.relevance.RelevanceJob;

import java.util.List;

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
	 * Links the item to the org units it mentions. The checker saves these links on every call,
	 * and the relevance it returns is not kept, so it is called once, with the first taxonomy.
	 */
	@Override
	public void execute() throws Exception {
		List<Taxonomy> taxonomies = TaxonomyManager.sharedInstance().getTaxonomies();
		if (!taxonomies.isEmpty()) {
			relevanceChecker.discoverEntitiesAndConcepts(item, taxonomies.get(0), OrgUnitManager.sharedInstance().getData());
		}
	}

	@Override
	public String toString() {
		return "";
	}
	
}
