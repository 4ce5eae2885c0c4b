/*
 * Keeps the RSS feeds loaded from the config database in one lazily created shared list and builds
 * a JavaFX editor around that list. The editor shows the list beside a details pane that swaps in
 * the selected feed's viewer. It can delete a feed, from the database first and then from the
 * list, after the user confirms. It also opens a modal dialog to add a feed. In that dialog the
 * entered URL must pass a test before Save is enabled: a background thread reads the document,
 * looks for an RSS element and fills in the name and description. Saving writes the feed to the
 * database and then appends it to the shared list, so every open ListView shows it at once.
 */
package be.dradenia.telin.tools.models.assets.rss;

import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;
import be.dradenia.telin.xpath.DocumentReader;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RssFeedManager
{
    /**
     * Created on the first call to sharedInstance(); it stays null if construction failed, so a
     * later call tries the database fetch again.
     */
    private static RssFeedManager sharedInstance = null;
    /**
     * Loaded once from the database, and every editor's ListView is backed by this same list, so
     * adding to it or removing from it is what updates the screen.
     */
    private final ObservableList<RssFeed> rssFeeds;
    
    /**
     * Declared to throw Exception so that any failure of the database fetch reaches
     * sharedInstance(), which wraps it.
     */
    private RssFeedManager() throws Exception
    {
        rssFeeds = ConfigDBProxy.sharedInstance().fetchRssFeeds();
    }
    
    /**
     * Builds the instance lazily. A failed fetch surfaces as an unchecked RuntimeException
     * carrying the original cause, so callers need not handle checked exceptions.
     */
    public static RssFeedManager sharedInstance()
    {
        if(sharedInstance == null)
        {
            try 
            {
                sharedInstance = new RssFeedManager();
            } 
            
            catch (Exception ex) 
            {
                throw new RuntimeException("Could not instantiate RssFeedManager!", ex);
            }
        }
        
        return sharedInstance;
    }
    
    public ObservableList<RssFeed> getRssFeeds()
    {
        return rssFeeds;
    }
    
    /**
     * Each call builds a fresh editor view, but all of them share the one feed list.
     */
    public BorderPane getRssFeedsEditor() throws InvalidCrawlerTypeException
    {
        return new RssFeedsEditor();
    }
    
    /**
     * Lays out the feed list with Add and Delete buttons on the left and the selected feed's
     * details in the center.
     */
    private class RssFeedsEditor extends BorderPane
    {
        private RssFeedsEditor() throws InvalidCrawlerTypeException
        {
            final BorderPane content = new BorderPane(); // add the actual content later
            content.getStyleClass().add("transparent");
            
            setStyle("-fx-background-color:black");
            // This is a placeholder until the first selection; the listener below replaces it with
            // that feed's viewer.
            content.setCenter(new NoSelection("Select an RSS feed to display its details here."));
            
            final ListView<RssFeed> rssFeedsOutlet = new ListView<RssFeed>(rssFeeds);
            
            rssFeedsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<RssFeed>()
            {

                @Override
                public void changed(ObservableValue<? extends RssFeed> observable, RssFeed oldFeed, RssFeed newFeed)
                {
                    // A null new value, as when the selection is cleared or the selected feed is
                    // removed from the list, leaves the current details in place instead of
                    // blanking the pane.
                    if(newFeed != null)
                        content.setCenter(newFeed.getViewer());
                }
            });
            
            ToolBar toolbar = new ToolBar();
            Button addButton = new Button("Add...");
            
            addButton.setOnAction(new EventHandler<ActionEvent>() 
            {
                @Override
                public void handle(ActionEvent event)
                {
                    // Each click opens a new modal add dialog built around a fresh feed model.
                    new RssFeedDialog().show();
                }
            });
            
            Button delete = new Button("Delete...");
            // Delete is disabled while nothing is selected, which is what lets the handler below
            // read getSelectedItem() without a null check.
            delete.disableProperty().bind(rssFeedsOutlet.getSelectionModel().selectedItemProperty().isNull());
            
            delete.setOnAction(new EventHandler<ActionEvent>()
            {

                @Override
                public void handle(ActionEvent event)
                {
                    DialogFactory.createConfirmationDialog(
                            "Warning", 
                            "Are you sure you want to delete \"" + rssFeedsOutlet.getSelectionModel().getSelectedItem().getName() + "\"?",
                            new DialogFactory.ConfirmationDialogDelegate() 
                            {
                                @Override
                                public void confirmationDialogYesCallback()
                                {
                                    try
                                    {
                                        // The database delete comes first. The list removal only
                                        // runs when that call did not throw, so on a SQLException
                                        // the feed stays listed and the error is only logged.
                                        ConfigDBProxy.sharedInstance().deleteRssFeed(rssFeedsOutlet.getSelectionModel().getSelectedItem());
                                        // Removing the feed from the shared list also removes its
                                        // row from the ListView, since the view is backed by that
                                        // list.
                                        rssFeeds.remove(rssFeedsOutlet.getSelectionModel().getSelectedItem());
                                    }
                                    
                                    catch(SQLException ex)
                                    {
                                        Logger.getLogger(RssFeedManager.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }

                                @Override
                                public void confirmationDialogNoCallback() {}
                            }
                    ).show();
                }
            });
            
            toolbar.getItems().addAll(
                    addButton,
                    new Separator(Orientation.VERTICAL), 
                    delete);
            
            Label title = new Label("RSS feed crawler.");
            title.getStyleClass().add("title");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setTextAlignment(TextAlignment.CENTER);
            title.setAlignment(Pos.CENTER);
            
            BorderPane left = new BorderPane();
            left.setTop(toolbar);
            left.setCenter(rssFeedsOutlet);
            
            TitledPane leftTitle = new TitledPane("RSS Feeds", left);
            leftTitle.setCollapsible(false);
            leftTitle.setMaxWidth(Double.MAX_VALUE);
            leftTitle.setMaxHeight(Double.MAX_VALUE);
            
            TitledPane contentTitle = new TitledPane("Details", content);
            contentTitle.setCollapsible(false);
            contentTitle.setMaxWidth(Double.MAX_VALUE);
            contentTitle.setMaxHeight(Double.MAX_VALUE);
            
            setLeft(leftTitle);
            setCenter(contentTitle);
        }
        
        /**
         * Modal window that collects the URL, name and description of a new feed, plus its
         * filters. It saves the feed only after a successful URL test.
         */
        private class RssFeedDialog extends Stage
        {
            /**
             * Holds the normalised URL of the last feed that passed the test. save() writes this
             * value, not the current text of the URL field, and does nothing while it is null.
             */
            private String lastVerifiedFeed = null;
            
            private final Button testOutlet;
            private final Button saveOutlet;
            private final Button backOutlet;
            private final Label statusOutlet;
            private final TextField urlOutlet;
            private final TextField nameOutlet;
            private final TextField descriptionOutlet;
            /**
             * The feed being edited: the form fields start from its values, and save() writes them
             * back into it.
             */
            private final RssFeed model;
            
            private RssFeedDialog()
            {
                // For a new feed, Save starts disabled and only a successful test enables it.
                this(RssFeed.createNew());
                saveOutlet.setDisable(true);
            }
            
            private RssFeedDialog(final RssFeed model)
            {
                setTitle("Add an RSS feed");
                // Application-modal, so the editor behind the dialog cannot be used while the
                // dialog is open.
                initModality(Modality.APPLICATION_MODAL);
                
                this.model = model;
                
                this.urlOutlet = new TextField();
                this.nameOutlet = new TextField();
                this.descriptionOutlet = new TextField();
                this.statusOutlet = new Label();
                this.testOutlet = new Button("Test");
                this.backOutlet = new Button("Back");
                this.saveOutlet = new Button("Save");
                
                BorderPane content = new BorderPane();
                
                urlOutlet.setText(model.getUrl());
                nameOutlet.setText(model.getName());
                descriptionOutlet.setText(model.getDescription());
                
                content.setPadding(new Insets(10.0));
                
                Label urlLabel = new Label("RSS URL: ");
                urlLabel.setMinWidth(Region.USE_PREF_SIZE);
                urlLabel.getStyleClass().add("boldlabel");
                
                Label nameLabel = new Label("Unique name: ");
                nameLabel.setMinWidth(Region.USE_PREF_SIZE);
                nameLabel.getStyleClass().add("boldlabel");

                Label descriptionLabel = new Label("Description: ");
                descriptionLabel.setMinWidth(Region.USE_PREF_SIZE);
                descriptionLabel.getStyleClass().add("boldlabel");
                
                statusOutlet.setMaxWidth(Double.MAX_VALUE);
                urlOutlet.setMaxWidth(Double.MAX_VALUE);
                nameOutlet.setMaxWidth(Double.MAX_VALUE);
                descriptionOutlet.setMaxWidth(Double.MAX_VALUE);
                
                descriptionOutlet.setPromptText("optional");
                
                testOutlet.setOnAction(new EventHandler<ActionEvent>() 
                {
                    @Override
                    public void handle(ActionEvent event) {
                        testURL();
                    }
                });
                
                saveOutlet.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event)
                    {
                        save();
                    }
                });
                
                // Pressing Enter in the URL field runs the same test as the Test button.
                urlOutlet.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        testURL();
                    }
                });
                
                backOutlet.setOnAction(new EventHandler<ActionEvent>() 
                {
                    @Override
                    public void handle(ActionEvent event) {
                        // Back closes the dialog without saving anything.
                        closeLater();
                    }
                });
                
                BorderPane urlContainer = new BorderPane();
                urlContainer.setRight(testOutlet);
                
                BorderPane.setMargin(testOutlet, new Insets(0.0, 0.0, 0.0, 5.0));
                
                urlContainer.setCenter(urlOutlet);
                
                GridPane center = new GridPane();
                ColumnConstraints labelColumn = new ColumnConstraints();
                labelColumn.setMinWidth(Region.USE_PREF_SIZE);
                
                ColumnConstraints fieldColumn = new ColumnConstraints();
                fieldColumn.setHgrow(Priority.SOMETIMES);
                
                center.getColumnConstraints().addAll(labelColumn, fieldColumn);
                
                center.setVgap(5.0);
                center.setHgap(5.0);
                
                center.add(urlLabel, 0, 0);
                center.add(nameLabel, 0, 1);
                center.add(descriptionLabel, 0, 2);
                
                center.add(urlContainer, 1, 0);
                center.add(nameOutlet, 1, 1);
                center.add(descriptionOutlet, 1, 2);
                
                center.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
                
                Label filtersLabel = new Label("Filters:");
                filtersLabel.getStyleClass().add("boldlabel");
                center.add(filtersLabel, 0, 4);
                
                HBox buttons = new HBox(5.0);
                buttons.getChildren().addAll(backOutlet, saveOutlet);
                
                // The filter editor comes from the model itself and is placed above the status
                // line and the buttons.
                Node filterCompositionEditor = model.getFilterCompositionEditor();
                
                // create bottom
                BorderPane botContainer = new BorderPane();
                BorderPane.setMargin(filterCompositionEditor, new Insets(5.0, 0.0, 5.0, 0.0));
                
                botContainer.setCenter(statusOutlet);
                botContainer.setRight(buttons);
                botContainer.setTop(filterCompositionEditor);
                
                content.setBottom(botContainer);
                
                content.setCenter(center);
                
                content.setMaxWidth(Double.MAX_VALUE);
                content.setMaxHeight(Double.MAX_VALUE);
                
                BorderPane root = new BorderPane();
                root.setCenter(content);
                
                Scene scene = new Scene(root, 900.0, 610.0); // modify these values to your needs
                scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
                setScene(scene);
                
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        urlOutlet.requestFocus();
                    }
                }); // give the window a chance to be set up before requesting focus -> could be possible that it is not yet ready
                
            }
            
            /**
             * Checks the entered URL without blocking the UI. The buttons are disabled here on the
             * FX thread, while the network read and the XPath checks run on a new thread. Every
             * result goes back through Platform.runLater, and those runnables run in the order
             * they were posted, so a result update always lands before the final runnable that
             * re-enables Test and Back.
             */
            private void testURL()
            {
                // An empty field only shows a prompt and focuses the field; no thread is started.
                if(!urlOutlet.getText().isEmpty())
                {
                    statusOutlet.setText("Checking url...");
                    testOutlet.setDisable(true);
                    backOutlet.setDisable(true);
                    // Save stays disabled from here on unless this test finds an RSS feed, so the
                    // button cannot be used while a new URL is being checked.
                    saveOutlet.setDisable(true);
                    
                    new Thread(new Runnable() {

                        @Override
                        public void run()
                        {
                            try
                            {
                                final URL feed = URLTools.makeURL(URLTools.toURL(urlOutlet.getText()));
                                
                                // An unreachable URL skips parsing and only reports that nothing
                                // was found.
                                if(DocumentReader.isReachable(feed))
                                {
                                    Document doc = DocumentReader.readAsDocument(feed);
                                    
                                    XPathFactory xPathFactory = XPathFactory.newInstance();
                                    XPath xpath           = xPathFactory.newXPath();
                                    XPathExpression expr  = xpath.compile("//RSS");
                                    
                                    // A NODE evaluation returns the first matching element in
                                    // document order, or null when the document has no RSS element
                                    // anywhere.
                                    org.w3c.dom.Node matches = (org.w3c.dom.Node)expr.evaluate(doc, XPathConstants.NODE);
                                    
                                    if(matches != null) // apparently it is an RSS feed
                                    {
                                        // Both paths are absolute, so evaluating them against the
                                        // document element searches the whole document. If there
                                        // are several channels, only the first title and the first
                                        // description are used.
                                        final org.w3c.dom.Node title = (org.w3c.dom.Node)xpath.compile("//RSS/CHANNEL/TITLE").evaluate(doc.getDocumentElement(), XPathConstants.NODE);
                                        final org.w3c.dom.Node descr = (org.w3c.dom.Node)xpath.compile("//RSS/CHANNEL/DESCRIPTION").evaluate(doc.getDocumentElement(), XPathConstants.NODE);
                                        
                                        // The text fields may only be touched on the FX thread, so
                                        // the nodes found here are handed over inside this
                                        // runnable.
                                        Platform.runLater(new Runnable()
                                        {
                                            @Override
                                            public void run() 
                                            {
                                                if(title != null)
                                                    nameOutlet.setText(title.getTextContent());
                                                if(descr != null)
                                                    descriptionOutlet.setText(descr.getTextContent());
                                                
                                                // update selection and focus
                                                nameOutlet.selectAll();
                                                nameOutlet.requestFocus();
                                                
                                                // Set only here, on the FX thread, after the
                                                // document proved to contain an RSS element.
                                                lastVerifiedFeed = feed.toExternalForm();
                                                
                                                statusOutlet.setText("Found valid RSS feed!");
                                                // This is the only path that re-enables Save.
                                                saveOutlet.setDisable(false);
                                            }
                                        });
                                    }
                                    
                                    else // might be an atom feed, not handled yet
                                    {
                                        // TODO test for ATOM feed
                                        
                                        System.out.println("Dealing with atom");
                                    }
                                }
                            
                                else
                                {
                                    // Posted before the re-enable runnable, so the message appears
                                    // as the buttons come back.
                                    Platform.runLater(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            statusOutlet.setText("Could not find anything at the given url.");
                                        }
                                    });
                                }
                            } 
                            
                            catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException ex)
                            {
                                // Parse, I/O and XPath failures are logged and reported; execution
                                // then falls through to re-enable the buttons.
                                Logger.getLogger(RssFeedManager.class.getName()).log(Level.SEVERE, null, ex);
                                Platform.runLater(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        statusOutlet.setText("Could not read a feed at the given url.");
                                    }
                                });
                            }
                            
                            // Reached after each outcome handled above, because it follows the
                            // try/catch. Save is not touched here, so it stays disabled unless the
                            // success branch enabled it.
                            Platform.runLater(new Runnable()
                            {
                                @Override
                                public void run() 
                                {
                                    testOutlet.setDisable(false);
                                    backOutlet.setDisable(false);
                                }
                            });
                        }
                    }).start();
                }
                
                else
                {
                    statusOutlet.setText("Enter a URL!");
                    urlOutlet.requestFocus();
                }
            }
            
            /**
             * Called from the Save button on the FX thread, so the database write blocks the UI
             * until it returns.
             */
            private void save()
            {
                // Prevents saving a feed whose URL has not been verified.
                if(lastVerifiedFeed == null)
                    return;
                
                statusOutlet.setText("Saving feed to database...");
                
                try
                {
                    // The model is filled in before the write. If saveRssFeed throws, the model
                    // keeps the new field values but is not added to the list.
                    model.setUrl(lastVerifiedFeed);
                    model.setName(nameOutlet.getText());
                    model.setDescription(descriptionOutlet.getText());
                    
                    // save to database
                    ConfigDBProxy.sharedInstance().saveRssFeed(model);
                    
                    // add to local feeds
                    rssFeeds.add(model); // so user doesn't need to restart program to see changes -> objects are managed here at runtime, no extra instantiation, so no need to worry about consistency
                    
                    // Closing is deferred through closeLater(), after the list update has already
                    // been applied.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run()
                        {
                            closeLater();
                        }
                    });
                } 
                
                catch (SQLException | JAXBException ex)
                {
                    // A unique constraint violation from the driver (SQLState 23505 on
                    // PostgreSQL) is reported as a duplicate feed. Every other database or JAXB
                    // error is logged and shown with its message.
                    if(ex instanceof MySQLIntegrityConstraintViolationException || (ex instanceof SQLException && "23505".equals(((SQLException) ex).getSQLState()))) // url is already in feeds, alert user
                    {
                        // The dialog stays open in this case, so a different URL can be tested.
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run()
                            {
                                statusOutlet.setText("Feed was already in the database.");
                                DialogFactory.createMessageDialog("Error", "Feed is already in the database.").show();
                            }
                        });
                    }
                    
                    else
                    {
                        // The dialog stays open here too, with the entered values kept, so Save
                        // can be tried again.
                        Logger.getLogger(RssFeedManager.class.getName()).log(Level.SEVERE, null, ex);
                        DialogFactory.createMessageDialog("Error", "The feed could not be saved:\n" + ex.getMessage()).show();
                    }
                }
            }
            
            /**
             * Closes the window on a later FX pulse rather than inside the current event handler.
             */
            private void closeLater()
            {
                Platform.runLater(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        RssFeedDialog.this.close();
                    }
                });
            }
        }
    }
}
