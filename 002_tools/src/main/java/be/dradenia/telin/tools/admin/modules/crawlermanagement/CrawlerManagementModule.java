/*
 * Builds an admin panel of five unclosable left-side tabs, each holding the editor of the crawler
 * configuration fetched for one numeric type code, plus a fixed summary text. An
 * InvalidCrawlerTypeException raised while building the tabs propagates out of the constructor, so
 * no panel is created if one lookup fails.
 */
package be.dradenia.telin.tools.admin.modules.crawlermanagement;

import be.dradenia.telin.tools.admin.modules.AbstractModule;
import be.dradenia.telin.tools.database.CrawlerConfigurationManager;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Side;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class CrawlerManagementModule extends AbstractModule {
    private StringProperty detailProperty;

    public CrawlerManagementModule() throws InvalidCrawlerTypeException {
        super();

        TabPane tabs = new TabPane();
        tabs.setSide(Side.LEFT);

        // Tabs are added in the order manual, automatic, RSS, ETL, GeoCoder with type codes 3, 2,
        // 1, 4, 5, so a tab's label and code must be changed together.
        Tab manual = new Tab("Manual");
        manual.setClosable(false);
        manual.setContent(CrawlerConfigurationManager.fetchCrawlerConfigurationForType(3).getEditor());
        tabs.getTabs().add(manual);

        Tab auto = new Tab("Automatic");
        auto.setClosable(false);
        auto.setContent(CrawlerConfigurationManager.fetchCrawlerConfigurationForType(2).getEditor());
        tabs.getTabs().add(auto);

        Tab rss = new Tab("RSS");
        rss.setClosable(false);
        rss.setContent(CrawlerConfigurationManager.fetchCrawlerConfigurationForType(1).getEditor());
        tabs.getTabs().add(rss);

        Tab etl = new Tab("ETL");
        etl.setClosable(false);
        etl.setContent(CrawlerConfigurationManager.fetchCrawlerConfigurationForType(4).getEditor());
        tabs.getTabs().add(etl);

        Tab geo = new Tab("GeoCoder");
        geo.setClosable(false);
        geo.setContent(CrawlerConfigurationManager.fetchCrawlerConfigurationForType(5).getEditor());
        tabs.getTabs().add(geo);

        // The summary is a constant list of the five tab names and does not depend on the fetched
        // configurations.
        detailProperty = new SimpleStringProperty("Manual crawler.\nAutomatic crawler.\nRSS crawler.\nETL.\nGeoCoder.");

        setCenter(tabs);
    }

    @Override
    public StringProperty detailProperty() {
        return detailProperty;
    }
}
