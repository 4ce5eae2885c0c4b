/*
 * Builds an admin panel with four unclosable, left-side tabs holding the taxonomy, RSS feed, org
 * unit and configuration editors taken from their shared manager instances, and composes a summary
 * text of item counts. The counts are read once during construction, so the text returned by
 * detailProperty is a snapshot and does not follow later changes to the managers' data.
 */
package be.dradenia.telin.tools.admin.modules.assetmanagement;

import be.dradenia.telin.tools.admin.modules.AbstractModule;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.rss.RssFeedManager;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;
import be.dradenia.telin.tools.models.crawler.ConfigurationManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Side;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Displays all information related to the management of assets, i.e. taxonomies, RSS feeds, org units and
 * crawler configurations.
 */
public class AssetManagementModule extends AbstractModule {
    private StringProperty detailProperty;

    private final TabPane tabs;

    public AssetManagementModule() throws InvalidCrawlerTypeException {
        super();
        this.tabs = new TabPane();
        this.tabs.setSide(Side.LEFT);

        Tab taxonomies = new Tab("Taxonomies");
        taxonomies.setClosable(false);
        taxonomies.setContent(TaxonomyManager.sharedInstance().getTaxonomyEditor());
        tabs.getTabs().add(taxonomies);
        // Each later step reads the previous text, appends one line with concat, and wraps the
        // result in a new property; for example 3 taxonomies, 5 feeds, 2 org units and 4
        // configurations yield "3 taxonomies.\n5 RSS feeds.\n2 org units.\n4 manual crawlers.\n".
        this.detailProperty = new SimpleStringProperty(TaxonomyManager.sharedInstance().getTaxonomies().size() + " taxonomies.\n");

        Tab rss = new Tab("RSS");
        rss.setClosable(false);
        rss.setContent(RssFeedManager.sharedInstance().getRssFeedsEditor());
        tabs.getTabs().add(rss);
        this.detailProperty = new SimpleStringProperty(this.detailProperty.concat(RssFeedManager.sharedInstance().getRssFeeds().size() + " RSS feeds.\n").getValue());

        Tab auto = new Tab("Org Units");
        auto.setClosable(false);
        auto.setContent(OrgUnitManager.sharedInstance().getOrgUnitEditor());
        tabs.getTabs().add(auto);
        this.detailProperty = new SimpleStringProperty(this.detailProperty.concat(OrgUnitManager.sharedInstance().getData().size() + " org units.\n").getValue());

        Tab manual = new Tab("Configurations");
        manual.setClosable(false);
        manual.setContent(ConfigurationManager.sharedInstance().getConfigurationEditor());
        this.detailProperty = new SimpleStringProperty(this.detailProperty.concat(ConfigurationManager.sharedInstance().getConfigurations().size() + " manual crawlers.\n").getValueSafe());
        tabs.getTabs().add(manual);

        setCenter(this.tabs);
    }

    @Override
    public StringProperty detailProperty() {
        // Returns the last property built in the constructor; earlier instances were replaced, so
        // only this one holds the full summary.
        return this.detailProperty;
    }
}
