package be.dradenia.telin.tools.relevance.rss;

import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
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

	@Override
	public void execute() throws Exception {
	}

	@Override
	public String toString() {
		return "";
	}
	
}
