/*
 * Keeps an observable list of records for one table, filled from a data source the first time
 * getData is called. Every other member reaches the records through getData, so any of them can
 * trigger that first load. The review and unrejected filters return new lists built at call time,
 * while the selector combo box uses the live list itself. The class also finds records by primary
 * key or by matching their lookup values, and builds an editor that pairs a record list with the
 * viewer of the selected record.
 */
package be.dradenia.telin.tools.database.dbobjects;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.exceptions.MissingRecordException;
import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.utilities.WordExtractor;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

public class DatabaseObjectManager<T extends DatabaseObject> {
    /**
     * Supplies the records for the table and can answer on its own whether any record needs
     * review.
     */
    public interface DatabaseObjectDataSource<T> {
        public ObservableList<T> getData();
        public boolean checkNeedReview();
    }

    private final String table;
    private final DatabaseObjectDataSource dataSource;
    private final ObservableList<T> data;
    /**
     * Set after the first load; reloadData replaces the contents without changing it.
     */
    private boolean fetched = false; //data is fetched lazily on first access

    public DatabaseObjectManager(String table,
            DatabaseObjectDataSource dataSource) {
        this.table = table;
        this.dataSource = dataSource;
        this.data = FXCollections.observableArrayList();
    }

    public boolean hasItemsThatNeedReview() {
        // Asks the data source directly instead of checking the loaded records.
        return dataSource.checkNeedReview();
    }

    /**
     * Get all items that need review
     * @return 
     */
    public ObservableList<T> getItemsThatNeedReview() {
        // A new list built at call time; records added or deleted later are not reflected in it.
        ObservableList<T> itemsThatNeedReview = FXCollections.observableArrayList();
        for (T t : getData()) {
            if (t.isNeedsReview()) {
                itemsThatNeedReview.add(t);
            }
        }
        return itemsThatNeedReview;
    }

    public ObservableList<T> getUnrejectedItems() {
        ObservableList<T> notRejected = FXCollections.observableArrayList();

        for (T t : getData()) {
            if (t.isRejected() == false) {
                notRejected.add(t);
            }
        }

        return notRejected;
    }

    public void reloadData() {
        // If no load has happened yet, getData here first loads from the source, and then the list
        // is cleared and loaded again, so the source is queried twice.
        getData().clear();
        getData().addAll(dataSource.getData());
    }

    public String getTable() {
        return table;
    }

    public ObservableList<T> getData() {
        if (fetched == false) {
            data.addAll(dataSource.getData());
            fetched = true;
        }
        return data;
    }

    public void add(T t) {
        getData().add(t);
    }

    public void delete(T t) {
        getData().remove(t);
    }

    /**
     * Linear search by equals on each primary key; throws MissingRecordException when no record
     * matches.
     */
    public T getObjectForKey(Comparable key) throws MissingRecordException {
        for (Iterator<T> it = getData().iterator(); it.hasNext();) {
            T dbObject = it.next();
            if (dbObject.getPrimaryKey().equals(key)) {
                return dbObject;
            }
        }
        throw new MissingRecordException("DatabaseOBjectManager for table " + table + " could not find object for PK: " + key.toString());
    }

    @Override
    public String toString() {
        return table;
    }

    /**
     * Return the signature of this table.
     * @return 
     */
    public Signature getSignature() {
        ObservableMap<String, Signature> signatures = FXCollections.observableMap(SchemaManager.sharedInstance().getConfigSignatures());
        // Output signatures are added after config signatures, so an output signature replaces a
        // config one with the same table name.
        signatures.putAll(SchemaManager.sharedInstance().getOutputSignatures());
        return signatures.get(table);
    }

    public DBObjectSelector getDBObjectSelector() {
        return new DBObjectSelector() {
            // The combo box uses the live data list, so records added or deleted later show up in
            // it.
            private final ComboBox<T> selector = new ComboBox<>(getData());

            @Override
            public Node getGUIComponent() {
                selector.setMinWidth(200);
                selector.setMaxWidth(200);
                // The disabled state reflects the data only at the time this method is called.
                selector.setDisable(getData().isEmpty());
                return selector;
            }

            @Override
            public ReadOnlyObjectProperty<T> selectedItemProperty() {
                return selector.getSelectionModel().selectedItemProperty();
            }
        };
    }

    public Set<TableAndRecord> analyze(String analyze) {
        Set<TableAndRecord> concepts = new HashSet<>();
        for (T genericDBObject : getData()) {
            for (String string : genericDBObject.getLookupKeys()) {
                // A record is added for each of its lookup values that WordExtractor.contains
                // matches against the text, with the third argument true.
                if (WordExtractor.contains(string, analyze, true)) {
                    concepts.add(new TableAndRecord(getTable(), genericDBObject));
                }
            }
        }
        return concepts;
    }

    public abstract class DBObjectSelector {
        public abstract Node getGUIComponent();

        public abstract ReadOnlyObjectProperty<T> selectedItemProperty();

        public TableAndRecord wrapSelectedValue() {
            // Returns null when nothing is selected.
            return selectedItemProperty().getValue() == null
                    ? null
                    :  new TableAndRecord(table, selectedItemProperty().getValue());
        }
    }

    public BorderPane getEditor() {
        return new DatabaseObjectEditor();
    }

    private class DatabaseObjectEditor extends BorderPane {
        private DatabaseObjectEditor() {
            // The list holds the unrejected records at the time the editor is built. Clearing the
            // selection leaves the last viewer in place, as only non-null values replace the
            // center.
            ListView<T> listOutlet = new ListView(getUnrejectedItems());
            listOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<T>() {
                @Override
                public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                    if (newValue != null) {
                        setCenter(newValue.getViewer());
                    }
                }
            });
            setLeft(listOutlet);
            setCenter(new NoSelection("Select an object to display its details here."));
        }
    }
}
