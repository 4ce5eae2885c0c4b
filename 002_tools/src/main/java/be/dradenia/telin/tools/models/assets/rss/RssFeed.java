package be.dradenia.telin.tools.models.assets.rss;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.filters.Filter;
import be.dradenia.telin.tools.filters.FilterBuilder;
import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.bind.JAXBException;

/**
 * An ADT containing the values of an rss feed.
 */
public class RssFeed extends DatabaseObject implements FilterBuilder.CreateFilterDataSource {
    
    /**
     * Static RssEditor fields (readability purposes).
     */
    public static final String TITLE = "Title";
    /**
     * Keys and values in getFields() are these same strings, and getFilterables() lists the
     * values.
     */
    public static final String DESCRIPTION = "Description";
    
    /**
     * The private internal filter composition for the filters.
     */
    private final FilterComposition filterComposition;

    /**
     * The properties holding the values of the rss feed.
     */
    private final StringProperty urlProperty;
    private final StringProperty nameProperty;
    private final StringProperty descriptionProperty;
    
    /**
     * Set to 0 by the constructor and changed only through setItems().
     */
    private int items;

    /**
     * Creates a new RssFeed.
     *
     * @param url the URL of the rss feed
     * @param name the name of the rss feed
     * @param state the initial state of the rss feed (ADDED or UNMODIFIED)
     * @param defaultFilters whether or not to add the dfault filters
     */
    private RssFeed(String url, String name, State state, boolean defaultFilters) {
        super("rss_feed");
        
        // createNew() passes ADDED and loadFromDB() passes UNMODIFIED. The save button in the
        // editor sets MODIFIED.
        setState(state);

        this.urlProperty = new SimpleStringProperty(url);
        this.nameProperty = new SimpleStringProperty(name);
        this.descriptionProperty = new SimpleStringProperty();

        this.filterComposition = new FilterComposition();
        
        this.items = 0;
        
        // Put the filterable names in the hashmap.
        this.getFields().put(TITLE, TITLE);
        this.getFields().put(DESCRIPTION, DESCRIPTION);
        
        // Only createNew() asks for default filters, so a feed from loadFromDB() starts with an
        // empty composition.
        if (defaultFilters) {
            // Create the default filters on the description.
            Query orgUnitQuery = new Query();
            orgUnitQuery.setSelect("name");
            orgUnitQuery.setFrom(OrgUnitManager.sharedInstance().getTable());

            Query taxonomyQuery = new Query();
            taxonomyQuery.setSelect("label, concept");
            // Each row gives a label with its concept, joined on the concept id.
            taxonomyQuery.setFrom("taxonomy_concept c join taxonomy_label l on c.taxonomy_concept_id = l.fk_taxonomy_concept");

            // The literal "Description" must stay equal to the DESCRIPTION key put above.
            // Otherwise get() returns null and toString() throws.
            this.filterComposition.getFilters().add(new Filter(this.getFields().get("Description").toString(), orgUnitQuery, true));
            this.filterComposition.getFilters().add(new Filter(this.getFields().get("Description").toString(), taxonomyQuery, false));

        }

    }

    /**
     * Gets the amount of items this feed contains on the last sync.
     *
     * @return the amount of items on the last sync
     */
    public int getItems() {
        return this.items;
    }

    /**
     * Sets the amount of items this feed contains on the last sync.
     *
     * @param items the amount of items on the last sync
     */
    public void setItems(int items) {
        this.items = items;
    }

    /**
     * Creates a new instance of an rss feed.
     *
     * @return a new instance of an rss feed
     */
    public static RssFeed createNew() {
        // Empty URL and name until the user fills them in. Because equality uses the URL only, two
        // new feeds are equal until one of them gets a URL.
        return new RssFeed("", "", State.ADDED, true);
    }

    /**
     * Load an existing rss feed from the database.
     *
     * @param url the url of the rss feed
     * @param name the name of the rss feed
     * @return the loaded rss feed
     */
    public static RssFeed loadFromDB(String url, String name) {
        return new RssFeed(url, name, State.UNMODIFIED, false);
    }

    /**
     * Gets the filter composition of this rss feed.
     *
     * @return the filter composition of this rss feed
     */
    public FilterComposition getFilterComposition() {
        return this.filterComposition;
    }

    /**
     * Gets the filter composition editor of this rss feed.
     *
     * @return the filter composition editor of this rss feed
     */
    public Node getFilterCompositionEditor() {
        return this.filterComposition.getFilterEditor(this);
    }

    /**
     * Gets the URL of this rss feed.
     *
     * @return the URL of this rss feed
     */
    public String getUrl() {
        return this.urlProperty.getValue();
    }

    /**
     * Sets the URL of this rss feed.
     *
     * @param url the URL to be set.
     */
    public void setUrl(String url) {
        this.urlProperty.setValue(url);
    }

    /**
     * Gets the name of this rss feed.
     *
     * @return the name of this rss feed
     */
    public String getName() {
        return this.nameProperty.getValue();
    }

    /**
     * Sets the name of this rss feed.
     *
     * @param name the name ot be set.
     */
    public void setName(String name) {
        this.nameProperty.setValue(name);
    }

    /**
     * Gets the description of this rss feed.
     *
     * @return the description of this rss feed
     */
    public String getDescription() {
        return this.descriptionProperty.getValue();
    }

    /**
     * Sets the description of this rss feed.
     *
     * @param description the description to be set.
     */
    public void setDescription(String description) {
        this.descriptionProperty.setValue(description);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the URL only, so name, description, state and filters do not affect
        // equality.
        if (o instanceof RssFeed) {
            RssFeed r = (RssFeed) o;
            return r.getUrl().equals(this.getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses only the URL, the same as equals(). A null URL gives 11 * 7 + 0 = 77.
        hash = 11 * hash + Objects.hashCode(this.getUrl());
        return hash;
    }

    @Override
    public String toString() {
        // getValueSafe() returns "" instead of null when no name is set.
        return this.nameProperty.getValueSafe();
    }

    @Override
    public ObservableList<String> getFilterables() {
        // Declare a new filterable list.
        ObservableList<String> filterables = FXCollections.observableArrayList();
        // For each object in the fields, add the object to the filterables.
        for (Object object : this.getFields().values()) {
            // Null field values are skipped, so the list holds only real field names.
            if (object != null) {
                filterables.add(object.toString());
            }
        }
        return filterables;
    }

    @Override
    public String getDisplayName() {
        return this.nameProperty.getValueSafe();
    }

    @Override
    public BorderPane getViewer() {
        // Each call builds a new editor, and the new editor binds the properties again.
        return new RssFeedEditor();
    }

    /**
     * A regular java fx borderpane containing the rss feed editor.
     */
    private class RssFeedEditor extends BorderPane {

        /**
         * Creates a new rss feed editor.
         */
        private RssFeedEditor() {

            GridPane grid = new GridPane();
            grid.setMaxWidth(Double.MAX_VALUE);
            grid.setMaxHeight(Double.MAX_VALUE);
            grid.setPadding(new Insets(10));
            grid.setVgap(5);

            ColumnConstraints firstColumn = new ColumnConstraints();
            firstColumn.setHgrow(Priority.NEVER);
            ColumnConstraints secondColumn = new ColumnConstraints();
            secondColumn.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().addAll(firstColumn, secondColumn);

            Label nameLabel = new Label("Name: ");
            nameLabel.getStyleClass().add("boldlabel");
            // The field is created with the current value before binding, so it shows the existing
            // name.
            TextField nameField = new TextField(nameProperty.getValue());
            // Once bound, nameProperty follows the text field, and setName() throws while the
            // binding holds. A later editor replaces this binding with its own field.
            nameProperty.bind(nameField.textProperty());

            Label urlLabel = new Label("URL: ");
            urlLabel.getStyleClass().add("boldlabel");
            // The URL is shown as a plain label, so the editor cannot change it.
            Label urlValueLabel = new Label(urlProperty.getValue());

            Label descriptionLabel = new Label("Description: ");
            descriptionLabel.getStyleClass().add("boldlabel");
            TextField descriptionField = new TextField(descriptionProperty.getValue());
            // Same as the name: setDescription() throws while this binding is active.
            descriptionProperty.bind(descriptionField.textProperty());
            
            Label itemsLabel = new Label("Items harvested: ");
            itemsLabel.getStyleClass().add("boldlabel");
            // This label reads items once, when the editor is built, and does not update if
            // setItems() is called later.
            Label itemsValueLabel = new Label("" + items);
            
            Label filtersLabel = new Label("Filters: ");
            filtersLabel.getStyleClass().add("boldlabel");

            grid.add(urlLabel, 0, 0);
            grid.add(urlValueLabel, 1, 0);
            // Separators and the filter editor span both columns (column span 2).
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 1, 2, 1);
            grid.add(nameLabel, 0, 2);
            grid.add(nameField, 1, 2);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
            grid.add(descriptionLabel, 0, 4);
            grid.add(descriptionField, 1, 4);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 5, 2, 1);
            grid.add(itemsLabel, 0, 6);
            grid.add(itemsValueLabel, 1, 6);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 7, 2, 1);
            grid.add(filtersLabel, 0, 8);
            grid.add(getFilterCompositionEditor(), 0, 9, 2, 1);
            
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.getStyleClass().add("transparent");
            scrollPane.setMaxWidth(Double.MAX_VALUE);
            scrollPane.setMaxHeight(Double.MAX_VALUE);
            scrollPane.setContent(grid);
            // fitToWidth lets the grid's second column (Priority.ALWAYS) stretch to the width of
            // the pane.
            scrollPane.setFitToWidth(true);

            Button save = new Button("Save");

            // Set event handler for the save button.
            save.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    try {
                        // The state is set before saving, whatever it was before, so it stays
                        // MODIFIED even if the save throws.
                        setState(State.MODIFIED);

                        ConfigDBProxy.sharedInstance().saveRssFeed(RssFeed.this);

                        StatusTextManager.fireStatusTextUpdate("RssFeed saved succesfully");
                    } catch (SQLException | JAXBException ex) {
                        // Only SQL and JAXB failures are caught. They are logged and shown in a
                        // dialog, and the feed keeps its edited values.
                        Logger.getLogger(RssFeed.class.getName()).log(Level.SEVERE, null, ex);

                        DialogFactory.createMessageDialog("Error", "There was an error saving this item:\n" + ex.getMessage()).show();
                    }
                }

            });

            BorderPane.setMargin(save, new Insets(5));
            BorderPane.setAlignment(save, Pos.CENTER_RIGHT);

            this.setCenter(scrollPane);
            this.setBottom(save);
        }

    }

}
