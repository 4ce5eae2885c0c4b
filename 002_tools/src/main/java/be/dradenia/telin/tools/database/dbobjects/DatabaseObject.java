/*
 * Holds one record of a database table as a map of field name to value, together with its primary
 * key, review and rejection flags, source information and an edit state. The fields map is a
 * TreeMap that orders and matches keys by their lower-cased text. lookupKeys holds the values
 * shown to users, and getDisplayName joins them into the record's label, which toString also
 * returns. getViewer builds a JavaFX pane listing every field that has a non-blank value, with a
 * button per field to open its full value in a dialog.
 */
package be.dradenia.telin.tools.database.dbobjects;

import be.dradenia.telin.tools.utilities.ObjectPrinter;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

public class DatabaseObject {

    public static final String sourceTypeRss = "RSS";
    public static final String sourceTypeAutomaticCrawler = "Automatic Crawler";
    public static final String sourceTypeExcel = "Excel Import";
    public static final String sourceTypeManualCrawler = "Manual Crawler";
    public static final String sourceTypeManual = "Manual Insert";

    public enum State {
        UNMODIFIED, MODIFIED, ADDED, DELETED
    };

    /**
     * Name of the primary key column, kept apart from the key value itself.
     */
    private String keyName; //the name of the field of the primary key, like city_id, directory_id, ..
    /**
     * Compared with equals by the manager's key lookup, so an Integer key never matches a Long key
     * of the same number.
     */
    private Comparable primaryKey; //id from the database, could be an integer or string.
    private boolean needsReview; //flag indicating something requires manual attention, e.g. record came from crawler
    private boolean rejected; //flag indicating something was refused/rejected manually
    private String source; //where the record came from
    private String sourceType; //type of source eg. excel import or RSS crawler
    private State state; //to see if object was added, modified or deleted
    private final Map<String, Object> fields; //this has a custom sorting sequence
    private final String table; //table name
    private final List<String> lookupKeys; //cached values of fields considered relevant for representation in for instance popupwindows.
    
    public DatabaseObject(String table) {
        this.lookupKeys = new ArrayList<>();
        // Keys are compared by their lower-cased toString, so "City" and "city" count as one
        // entry: a put with either spelling replaces the value but keeps the spelling first
        // stored.
        this.fields = new TreeMap(new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return first.toString().toLowerCase().
                        compareTo(second.toString().toLowerCase());
            }
        });
        this.table = table;
        this.state = State.UNMODIFIED;
    }
    
    /**
     * Use with caution! This will create a shallow copy of the given object
     * @param toCopy 
     */
    public DatabaseObject(DatabaseObject toCopy) {
        // The copy uses a HashMap, so it loses the case-insensitive matching and sorted order of
        // the original; the values and lookup keys themselves are shared with the original, not
        // copied.
        this.fields = new HashMap<>(toCopy.getFields());
        this.table = toCopy.getTable();
        this.lookupKeys = new ArrayList<>(toCopy.getLookupKeys());
        this.state = toCopy.getState();
        this.sourceType = toCopy.getSourceType();
        this.source = toCopy.getSource();
        this.rejected = toCopy.isRejected();
        this.needsReview = toCopy.isNeedsReview();
        this.primaryKey = toCopy.getPrimaryKey();
        this.keyName = toCopy.getKeyName();
    }
    public State getState() {
        return this.state;
    }

    /**
     * Only some changes are accepted. From UNMODIFIED any state is taken. From MODIFIED or ADDED
     * only DELETED is taken, so a record that is ADDED and then edited stays ADDED. Once DELETED,
     * no call changes it; only resetState can.
     */
    public void setState(State state) {
        if (this.state == State.UNMODIFIED) {
            this.state = state;
        } else if (this.state == State.MODIFIED) {
            if (state == State.DELETED) {
                this.state = state;
            }
        } else if (this.state == State.ADDED) {
            if (state == State.DELETED) {
                this.state = state;
            }
        }
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Bypasses the rules in setState and always returns the record to UNMODIFIED.
     */
    public void resetState() {
        this.state = DatabaseObject.State.UNMODIFIED;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return this.keyName;
    }

    /**
     * Returns the live list, so callers fill or change the display values directly; there is no
     * setter.
     */
    public List<String> getLookupKeys() {
        return this.lookupKeys;
    }

    public Comparable getPrimaryKey() {
        return this.primaryKey;
    }

    public void setPrimaryKey(Comparable key) {
        this.primaryKey = key;
    }

    public String getTable() {
        return this.table;
    }

    public Map<String, Object> getFields() {
        return this.fields;
    }

    public boolean isNeedsReview() {
        return this.needsReview;
    }

    public void setNeedsReview(boolean needsReview) {
        this.needsReview = needsReview;
    }

    public boolean isRejected() {
        return this.rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }
    
    /**
     * With lookup values ["Brussels", "1000"] the result is "Brussels 1000": a space goes before
     * every value except the first. With no lookup values, the primary key's text is used, so a
     * primary key must be set in that case.
     */
    public String getDisplayName() {
        if (this.lookupKeys.isEmpty()) {
            return getPrimaryKey().toString();
        }
        boolean first = true;
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : this.lookupKeys) {
            if (first) {
                first = false;
            }
            else {
                stringBuilder.append(" ");
            }
            stringBuilder.append(string);
        }
        return stringBuilder.toString();
    }
    
    @Override
    public String toString() {
        return getDisplayName();
    }
    
    /**
     * A new viewer is built on each call from the fields as they are at that moment; later changes
     * to the fields do not update it.
     */
    public BorderPane getViewer() {
        return new DatabaseObjectViewer();
    }
    
    private class DatabaseObjectViewer extends BorderPane {
        
        private DatabaseObjectViewer() {
            //Build a list view component for the map of key value pairs
            //We will only add the fields which have a value, the idea being that we can concentrate on details only.
            ObservableList<KeyValuePair> observableArrayList = FXCollections.observableArrayList();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                // Null values and values whose text is blank after trimming are left out, so only
                // fields with content are listed.
                if (entry.getValue() != null && !entry.getValue().toString().trim().isEmpty()) {
                    observableArrayList.add(new KeyValuePair(entry.getKey(), entry.getValue()));
                }
            }
            ListView<KeyValuePair> grid = new ListView<>(observableArrayList);
            grid.setCellFactory(new Callback<ListView<KeyValuePair>, ListCell<KeyValuePair>>() {
                @Override
                public ListCell<KeyValuePair> call(ListView<KeyValuePair> listView) {
                    KeyValueCell keyValueCell = new KeyValueCell();
                    // Each cell is kept 15 pixels narrower than the list, which leaves room for
                    // the list's vertical scroll bar.
                    keyValueCell.prefWidthProperty().bind(Bindings.
                            subtract(grid.widthProperty(), 15));
                    return keyValueCell;
                }
            });
            
            setMaxWidth(Double.MAX_VALUE);
            setMaxHeight(Double.MAX_VALUE);
            setCenter(grid);
        }
        
        private class KeyValuePair {
            private final String key;
            private final Object value;

            public KeyValuePair(String key, Object value) {
                this.key = key;
                this.value = value;
            }

            public String getKey() {
                return key;
            }

            public Object getValue() {
                return value;
            }
            
            @Override
            public String toString() {
                return key + ": " + ObjectPrinter.print(value);
            }
        }
        
        private class KeyValueCell extends ListCell<KeyValuePair>{
            @Override
            protected void updateItem(final KeyValuePair item, boolean empty) {
                // Cells are reused for different items, so any earlier bindings are removed before
                // super.updateItem and the new content are set.
                textProperty().unbind();
                graphicProperty().unbind();
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    BorderPane bp = new BorderPane();
                    bp.getStyleClass().add("transparent");
                    
                    Label keyLabel = new Label(item.getKey() + ":");
                    keyLabel.getStyleClass().add("boldlabel");
                    BorderPane.setMargin(keyLabel, new Insets(0, 5, 0, 5));
                    BorderPane.setAlignment(keyLabel, Pos.CENTER_LEFT);
                    
                    Label valueLabel = new Label(ObjectPrinter.print(item.getValue()));
                    valueLabel.getStyleClass().add("label");
                    // Long values are cut with an ellipsis in the label; the "..." button shows
                    // the full text in a dialog.
                    valueLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
                    valueLabel.setTextAlignment(TextAlignment.LEFT);
                    
                    BorderPane.setAlignment(valueLabel, Pos.CENTER_LEFT);
                    
                    Button detail = new Button("...");
                    detail.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            DialogFactory.createMessageDialog(item.getKey(), ObjectPrinter.print(item.getValue())).show();
                        }
                    });
                    BorderPane.setMargin(detail, new Insets(0, 5, 0, 5));
                    
                    bp.setLeft(keyLabel);
                    bp.setCenter(valueLabel);
                    bp.setRight(detail);
                    
                    setGraphic(bp);
                    setText(null);
                } else {
                    setGraphic(null);
                    setText(null);
                }
            }
        };
    }
    
}
