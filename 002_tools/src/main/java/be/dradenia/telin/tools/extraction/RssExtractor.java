/*
 * Fetches and parses an RSS feed with the Informa parser and turns each entry into an RssItem tied
 * to the feed's primary key. Each item carries the entry's link as its source and its title and
 * description as fields. When the feed has filters, an item is dropped only if none of its hard or
 * soft filters pass. Every item kept is flagged for review.
 */
package be.dradenia.telin.tools.extraction;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.filters.Filter;
import be.dradenia.telin.tools.models.assets.rss.RssFeed;
import be.dradenia.telin.tools.models.assets.rss.RssItem;

import de.nava.informa.core.ChannelIF;
import de.nava.informa.core.ItemIF;
import de.nava.informa.impl.basic.ChannelBuilder;
import de.nava.informa.parsers.FeedParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RssExtractor {

    public List<RssItem> extract(RssFeed feed) throws Exception {
        ArrayList<RssItem> items = new ArrayList<>();
        // A malformed feed URL or a parse failure propagates out of extract, and no items are
        // returned.
        ChannelIF channel = FeedParser.parse(new ChannelBuilder(), new URL(feed.getUrl()));
        Collection<ItemIF> itemSet = channel.getItems();

        for (ItemIF itemIF : itemSet) {
            RssItem item = new RssItem(feed.getPrimaryKey());
            URL link = itemIF.getLink();
            // Entries without a link get a null source rather than failing.
            item.setSource(link != null ? link.toExternalForm() : null);
            item.setSourceType(DatabaseObject.sourceTypeRss);
            item.getFields().put("Title", itemIF.getTitle());
            item.getFields().put("Description", itemIF.getDescription());

            boolean rejected = false;

            // If the filter composition is NOT empty
            if (!feed.getFilterComposition().isEmpty()) {
                // Hard and soft passes are counted separately but judged only by their sum.
                int hardPassed = 0;
                int softPassed = 0;

                for (Filter hardFilter : feed.getFilterComposition().getHardFilters()) {
                    // Only Title and Description are set above; a filter on another field gets null,
                    // which never passes.
                    if (hardFilter.passed((String) item.getFields().get(hardFilter.getAttribute()))) {
                        hardPassed++;
                    }
                }

                for (Filter softFilter : feed.getFilterComposition().getSoftFilters()) {
                    if (softFilter.passed((String) item.getFields().get(softFilter.getAttribute()))) {
                        softPassed++;
                    }
                }

                // One passing filter of either kind keeps the item. For example, 2 failing hard
                // filters and 1 passing soft filter give 0+1, so the item is kept. With an empty
                // composition every item is kept.
                rejected = (hardPassed + softPassed == 0);
            }

            if (!rejected) {
                item.setNeedsReview(true);
                items.add(item);
            }
        }

        return items;
    }

}
