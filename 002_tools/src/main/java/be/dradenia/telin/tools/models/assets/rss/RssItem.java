/*
 * Represents one row of the rss_feed_item table. It keeps the primary key of its parent feed and
 * uses its own primary key as both its text and its display name.
 */
package be.dradenia.telin.tools.models.assets.rss;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;

public class RssItem extends DatabaseObject
{
    private final Comparable feed_pk;
    
    public RssItem(Comparable feed_pk)
    {
        super("rss_feed_item");
        this.feed_pk = feed_pk;
    }
    
    public Comparable getFeed_pk()
    {
        return feed_pk;
    }
    
    @Override
    public String toString()
    {
        return this.getPrimaryKey() + "";
    }
    
    @Override
    public String getDisplayName()
    {
        return this.getPrimaryKey() + "";
    }
}
