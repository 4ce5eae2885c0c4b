/*
 * Builds an admin panel whose left-side tabs always include the relations viewer and the entity
 * editor, then adds an RSS item editor and a nested review section only when there is data for
 * them. The summary text gets one line per added item group with its count, computed once in the
 * constructor.
 */
package be.dradenia.telin.tools.admin.modules.datareview;

import be.dradenia.telin.tools.admin.modules.AbstractModule;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.database.relations.RelationsViewer;
import be.dradenia.telin.tools.models.assets.rss.RssItemManager;
import be.dradenia.telin.tools.models.datareview.DatabaseObjectReviewer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Allows full control over all entity objects and their relationships in the database.
 * Furthermore, it offers a centralized location to interact with a 'review' process,
 * i.e. assessing the correctness data that has been collected during crawling.
 */
public class DataReviewModule extends AbstractModule {
    private StringProperty detailProperty;

    public DataReviewModule() {
        super();

        // Starting from an empty string lets each later concat append lines directly; if no
        // optional tab is added, the summary stays empty.
        this.detailProperty = new SimpleStringProperty("");

        TabPane tabs = new TabPane();
        tabs.setSide(Side.LEFT);

        Tab relations = new Tab("Relations");
        relations.setClosable(false);
        relations.setContent(RelationsViewer.sharedInstance().getRelationsEditor());
        tabs.getTabs().add(relations);

        Tab entities = new Tab("Entities");
        entities.setClosable(false);
        entities.setContent(DatabaseObjectManagerRepository.sharedInstance().getEditor());
        tabs.getTabs().add(entities);

        // The RSS tab is skipped entirely when the shared RSS item manager holds no items, so no
        // zero-count line appears.
        if (!RssItemManager.sharedInstance().getData().isEmpty()) {
            Tab rss = new Tab("RSS");
            rss.setClosable(false);
            rss.setContent(RssItemManager.sharedInstance().getRssItemEditor());
            tabs.getTabs().add(rss);
            this.detailProperty = new SimpleStringProperty(this.detailProperty.concat(RssItemManager.sharedInstance().getData().size() + " RSS items.\n").getValueSafe());
        }

        ObservableList<Tab> reviewTabs = FXCollections.observableArrayList();
        // Each database object manager with pending review items gets its own tab, titled by its
        // table name and holding a reviewer over those items; for example 4 RSS items and 2
        // pending items in a table named event give the summary "4 RSS items.\n2 items of type
        // event.\n".
        for (final DatabaseObjectManager dbom : DatabaseObjectManagerRepository.sharedInstance().getManagers()) {
            if (!dbom.getItemsThatNeedReview().isEmpty()) {
                Tab t = new Tab(dbom.getTable());
                t.setClosable(false);
                t.setContent(new DatabaseObjectReviewer(dbom.getItemsThatNeedReview()));
                reviewTabs.add(t);
                this.detailProperty = new SimpleStringProperty(this.detailProperty.concat(dbom.getItemsThatNeedReview().size() + " items of type " + dbom.getTable() + ".\n").getValueSafe());
            }
        }

        // Bundle all tabs in an extra TabPane on the second level of the navigation.
        if (!reviewTabs.isEmpty()) {
            // The nested review pane sits on the right, opposite the outer left-side tabs, and is
            // added last, after the entity and RSS tabs.
            Tab review = new Tab("Review");
            review.setClosable(false);
            TabPane reviewTabPane = new TabPane();
            reviewTabPane.setSide(Side.RIGHT);
            reviewTabPane.getTabs().addAll(reviewTabs);
            review.setContent(reviewTabPane);
            tabs.getTabs().add(review);
        }

        setCenter(tabs);
    }

    @Override
    public StringProperty detailProperty() {
        return this.detailProperty;
    }
}
