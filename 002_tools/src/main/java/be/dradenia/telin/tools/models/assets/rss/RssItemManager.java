/*
 * Provides the shared manager for RSS feed items fetched from the config database, plus a review
 * view that walks through them. The data source handed to the superclass queries the database on
 * each of its getData() calls, and it reports that review is needed whenever the query returns any
 * rows. Every item in the manager's data counts as needing review. The review view loads each
 * item's source in a WebView and shows progress as a count and a bar. On Next it marks the current
 * item reviewed in the database before loading the following one, and once the list is exhausted
 * it shows a placeholder.
 */
package be.dradenia.telin.tools.models.assets.rss;

import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebView;

/**
 * The data source returns a raw ObservableList, and this suppression covers that.
 */
@SuppressWarnings("unchecked")
public class RssItemManager extends DatabaseObjectManager<RssItem>
{
    private static RssItemManager sharedInstance = null;
    
    private RssItemManager()
    {
        super("rss_feed_item", new DatabaseObjectManager.DatabaseObjectDataSource()
        {
            @Override
            public ObservableList getData()
            {
                return ConfigDBProxy.sharedInstance().fetchRssItems();
            }

            @Override
            public boolean checkNeedReview()
            {
                // Calls the data source's own getData(), so each check goes back to
                // ConfigDBProxy.fetchRssItems() instead of using the manager's list.
                return !this.getData().isEmpty();
            }
        });
    }
    
    /**
     * Created on first use; unlike the feed manager, construction has no checked failure to wrap.
     */
    public static RssItemManager sharedInstance()
    {
        if(sharedInstance == null)
            sharedInstance = new RssItemManager();
        
        return sharedInstance;
    }
    
    @Override
    public ObservableList<RssItem> getItemsThatNeedReview()
    {
        return this.getData();
    }
    
    /**
     * Each call returns a new review view that starts at the first item.
     */
    public BorderPane getRssItemEditor()
    {
        return new RssItemEditor();
    }
    
    private class RssItemEditor extends BorderPane
    {
        /**
         * Position of the next item to load, which also equals the number of items loaded so far.
         */
        private int index = 0;
        /**
         * Null until the first item loads, and it stays null when there are no items.
         */
        private RssItem current = null;
        private final WebView browser = new WebView();
        private final DoubleProperty progress;
        private final StringProperty progressText;
        
        private RssItemEditor()
        {
            BorderPane content = new BorderPane();
            
            progress = new SimpleDoubleProperty(0.0);
            progressText = new SimpleStringProperty("0");
            
            Button next = new Button("Next");
            
            next.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event)
                {
                    // Marks the shown item reviewed and saves it before advancing. On a
                    // SQLException the index is not advanced, so the same page stays on screen and
                    // Next can be pressed again.
                    try {
                        current.setNeedsReview(false);
                        ConfigDBProxy.sharedInstance().updateRssItem(current);
                        StatusTextManager.fireStatusTextUpdate("Marked RSS item as reviewed, loading next...");
                        loadNext();
                    } catch (SQLException ex) {
                        Logger.getLogger(RssItemManager.class.getName()).log(Level.SEVERE, null, ex);
                        
                        DialogFactory
                                .createMessageDialog(
                                        "Error", 
                                        "There was a database error:\n" + ex.getMessage()).show();
                    }
                }
            });
            
            ProgressBar loading = new ProgressBar();
            loading.setPrefWidth(300.0);
            loading.setPrefHeight(20.0);
            
            loading.setOpacity(0.3);
            
            Label loadingLabel = new Label("Loading...");
            loadingLabel.setMaxWidth(Double.MAX_VALUE);
            loadingLabel.setTextAlignment(TextAlignment.CENTER);
            loadingLabel.setAlignment(Pos.CENTER);
            
            VBox loadingBox = new VBox(15.0);
            loadingBox.setAlignment(Pos.CENTER);
            loadingBox.getChildren().addAll(new ProgressIndicator(), loadingLabel, loading);
            
            BorderPane loadingContainer = new BorderPane();
            loadingContainer.setCenter(loadingBox);
            
            StackPane center = new StackPane();
            center.getChildren().addAll(loadingContainer, browser);
            
            // While the WebView's load worker runs, Next is disabled and the loading overlay
            // replaces the browser in the stack. This means an item cannot be marked before its
            // page has finished loading or failed.
            next.disableProperty().bind(browser.getEngine().getLoadWorker().runningProperty());
            browser.visibleProperty().bind(browser.getEngine().getLoadWorker().runningProperty().not());
            loading.progressProperty().bind(browser.getEngine().getLoadWorker().progressProperty());
            
            loadingContainer.visibleProperty().bind(browser.getEngine().getLoadWorker().runningProperty());
            
            StackPane progressContainer = new StackPane();
            
            Label progressTextOutlet = new Label();
            progressTextOutlet.textProperty().bind(progressText);
            
            ProgressBar progressOutlet = new ProgressBar();
            progressOutlet.setMaxWidth(Double.MAX_VALUE);
            progressOutlet.setPrefHeight(20.0);
            progressOutlet.progressProperty().bind(progress);
            
            progressOutlet.setOpacity(0.3);
            
            progressContainer.getChildren().addAll(progressOutlet, progressTextOutlet);
            
            BorderPane bottom = new BorderPane();
            bottom.getStyleClass().add("transparent");
            bottom.setMaxWidth(Double.MAX_VALUE);
            bottom.setRight(next);
            bottom.setCenter(progressContainer);
            
            content.setCenter(center);
            content.setBottom(bottom);
            
            TitledPane reviewPane = new TitledPane("RSS Review", content);
            reviewPane.setCollapsible(false);
            reviewPane.setMaxWidth(Double.MAX_VALUE);
            reviewPane.setMaxHeight(Double.MAX_VALUE);
            
            this.setCenter(reviewPane);
            
            // With an empty list, this call immediately swaps the review pane for the finished
            // placeholder.
            loadNext();
        }
        
        private void loadNext()
        {
            if(index < RssItemManager.this.getData().size())
            {
                this.current = RssItemManager.this.getData().get(index);
                index++;

                // Both operands are made doubles so the division is not integer division. For
                // example, with 4 items, after the first load index is 1, progress is 0.25 and the
                // text reads "1/4".
                progress.setValue((index * 1.0)/(RssItemManager.this.getData().size() * 1.0));
                progressText.setValue(index + "/" + RssItemManager.this.getData().size());

                browser.getEngine().load(current.getSource());
            }
            
            else // finished
            {
                // Replacing the center removes the review pane, including the Next button, so no
                // further items can be marked.
                StatusTextManager.fireStatusTextUpdate("Finished RSS review!");
                this.setCenter(new NoSelection("There are no more RSS items for review!"));
            }
        }
    }
}
