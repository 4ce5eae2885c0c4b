/*
 * Builds a JavaFX editor for the relation tables of the output database. The user picks a relation
 * signature, and Fetch reads every row of that table on a background thread. Each row becomes a
 * RelationInstance whose foreign-key columns are resolved to records through the matching
 * DatabaseObjectManager. Results and progress reach the FX thread through LoadDelegate callbacks
 * posted with Platform.runLater, and RelationsEditor then rebuilds its columns and one record
 * selector per referenced table. Add inserts a row built from those selectors and Delete removes
 * the selected row; both act on the table named in currentRelationProperty.
 */
package be.dradenia.telin.tools.database.relations;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.database.managers.ComplexObjectUpdatersManager;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.exceptions.MissingRecordException;
import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.models.excel.ExcelImportDelegate;
import be.dradenia.telin.tools.models.excel.ExcelRelationImporter;
import be.dradenia.telin.tools.utilities.Binding;
import be.dradenia.telin.tools.utilities.ObjectPrinter;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * TODO:
 * <ul>
 * <li>Filters on relationtable
 * </ul>
 *
 */
public class RelationsViewer {
    /**
     * Created on the first call to sharedInstance and returned by every later call.
     */
    private static RelationsViewer sharedInstance;
    
    private RelationsViewer() {}
    
    public static RelationsViewer sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new RelationsViewer();
        }
        return sharedInstance;
    }

    /**
     * loadData posts every call on this interface through Platform.runLater, so implementations
     * run on the FX thread and may change controls directly.
     */
    private static interface LoadDelegate {
        public void loadComplete(RelationData rData);
        public void loadFailed(Exception e);
        public void updateProgress(double progress);
    }
    
    /**
     * One row of a relation table: its primary key plus, for each reference, the referenced table
     * and record. The map is keyed by the first key column name of each reference.
     */
    private class RelationInstance {
        /**
         * Set from a long column in loadData, or from the key that the insert returns in Add.
         */
        private Comparable primaryKey;
        private final Map<String, ObjectProperty<TableAndRecord>> data = new HashMap<>();

        public Map<String, ObjectProperty<TableAndRecord>> getData() {
            return data;
        }

        public Comparable getPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(Comparable primaryKey) {
            this.primaryKey = primaryKey;
        }
        
        public String getDisplayName() {
            return "id:" + primaryKey;
        }
    }
    
    /**
     * Result of one loadData run: the table name, the rows that loaded, and the columns used to
     * build table columns and selectors.
     */
    private class RelationData {
        private final String table;
        private final Set<RelationInstance> relations;
        /**
         * Maps each reference to the first column name of its key set. That name is the key the
         * rows store their data under and the key the table cells read.
         */
        private final Map<Reference, String> columns;

        public RelationData(String table) {
            this.table = table;
            this.relations = new HashSet<>();
            this.columns = new HashMap<>();
        }

        public String getTable() {
            return table;
        }
        
        public Set<RelationInstance> getRelationInstances() {
            return relations;
        }
        
        public Map<Reference, String> getColumns() {
            return columns;
        }
    }

    /**
     * Runs on a new thread: it counts the rows, reads them all, and resolves each foreign key to a
     * record before posting loadComplete. Any exception that escapes skips loadComplete and posts
     * loadFailed instead, so the delegate gets exactly one of the two.
     */
    private void loadData(final Signature sig, final LoadDelegate delegate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RelationData rData = new RelationData(sig.getName());
                    for (Reference r : sig.getReferences()){
                        // Only the first key column of each reference is kept, so a reference
                        // spanning several columns is shown and resolved by that column alone.
                        rData.getColumns().put(r, new ArrayList<>(r.keySet()).get(0));
                    }

                    // Find amount to fetch
                    int amountToFetch = 0;
                    // Each call opens a new connection, closed once the rows are read.
                    try (Connection connection = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
                    // The row count is only the denominator for progress updates.
                    try (final PreparedStatement cs = connection.prepareStatement("select count(*) from " + sig.getName());
                            ResultSet results = cs.executeQuery()) {
                        while (results.next()) {
                            amountToFetch = results.getInt(1);
                        }
                    }
                    // With a count of zero the select is skipped, and loadComplete still arrives
                    // with an empty RelationData.
                    if (amountToFetch > 0) {
                        int fetched = 0;
                        try (final PreparedStatement ps = connection.prepareStatement("select * from " + sig.getName());
                                ResultSet results = ps.executeQuery()) {

                        // Load the actual records
                        while (results.next()) {
                            try {
                                RelationInstance i = new RelationInstance();
                                // Get the primary key
                                for (String pk : sig.getPrimaryKey()) {
                                    // With several primary key columns, each assignment overwrites
                                    // the previous one, so the last column wins. The value is
                                    // always read as a long.
                                    i.setPrimaryKey(results.getLong(pk));
                                }

                                // Now get the references
                                for (Map.Entry<Reference, String> entry : rData.getColumns().entrySet()) {
                                    String referencedTable = entry.getKey().getReferenced().getName();
                                    final List<String> fks = new ArrayList<>(entry.getKey().keySet());
                                    TableAndRecord tr = new TableAndRecord(referencedTable,
                                            DatabaseObjectManagerRepository.sharedInstance().getManagerByName(referencedTable).getObjectForKey((Comparable) results.getObject(fks.get(0))));
                                    i.getData().put(fks.get(0), new SimpleObjectProperty<>(tr));
                                }

                                // This add is reached only when every reference resolved. A
                                // MissingRecordException from any of them drops the whole row,
                                // which is reported on standard error.
                                rData.getRelationInstances().add(i);
                            } catch (MissingRecordException ex) {
                                System.err.println("MissingRecordException while loading fetched relations into relation instances: " + ex.getMessage());
                            }
                            // Dropped rows are counted too, so the last row brings progress to
                            // 1.0. For example, with 4 rows and one dropped, the updates are 0.25,
                            // 0.5, 0.75 and 1.0.
                            fetched++;
                            // Multiplying by 1.0 forces floating-point division. Integer division
                            // would report 0 until the last row.
                            final double progress = (1.0 * fetched) / (1.0 * amountToFetch);
                            // Each row posts its own update; progress is a fresh final copy so the
                            // runnable sees this row's value.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.updateProgress(progress);
                                }
                            });
                        }
                        }
                    }
                    }
                    // Posted after all the progress runnables, and runLater runs them in order, so
                    // loadComplete follows the last update.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            delegate.loadComplete(rData);
                        }
                    });
                } catch (Exception ex) {
                    // Logged first; the partly built RelationData is then discarded and only the
                    // exception is passed on.
                    Logger.getLogger(RelationsViewer.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            delegate.loadFailed(ex);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Passes the list to OutputDBProxy.saveRelations; a SQLException from it reaches the caller.
     */
    public void addRelations(ObservableList<Relation> toAdd) throws SQLException {
        OutputDBProxy.sharedInstance().saveRelations(toAdd);
    }
    
    public BorderPane getRelationsEditor() {
        // Each call builds a separate Editor with its own controls and current relation.
        return (new Editor());
    }
    
    
    
    /**
     * Top pane picks and fetches a relation table; the centre pane shows its rows in a
     * RelationsEditor.
     */
    private class Editor extends BorderPane {
        private final ListView<Relation> relationsOutlet;
        private final ObservableList<Relation> data;
        private final StringProperty currentRelationProperty;
        private final RelationsEditor relationsEditor;
        /**
         * Its visibility also serves as the loading flag: the combo listener keeps Fetch disabled
         * while it is shown.
         */
        private final ProgressBar fetchProgress = new ProgressBar();
        
        private Editor() {
            super();
            this.relationsEditor = new RelationsEditor();
            this.currentRelationProperty = new SimpleStringProperty();
            
            // Fetch clears this list and the ListView's selection before each load.
            this.data = FXCollections.observableArrayList();
            this.relationsOutlet = new ListView<>(data);
            relationsOutlet.setMaxHeight(Double.MAX_VALUE);
            relationsOutlet.setMaxWidth(Double.MAX_VALUE);
            
            BorderPane relationSelectorContainer = new BorderPane();
            
            final Button fetch = new Button("Fetch");
            
            Label        sar = new Label("Relations: ");
            // The choices are the keys of the schema's relation signature map, sorted
            // alphabetically.
            ObservableList<String> _relations = FXCollections.observableArrayList(SchemaManager.sharedInstance().getRelationSignaturesMap().keySet());
            FXCollections.sort(_relations);
            final ComboBox<String> relationSelectorOutlet = new ComboBox<>(_relations);
            relationSelectorOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    // Fetch is enabled only while a relation is selected and no load is running.
                    fetch.setDisable(newValue == null || fetchProgress.isVisible());
                }
            });
            relationSelectorOutlet.setMaxWidth(Double.MAX_VALUE);
            // Starts disabled, since nothing is selected yet.
            fetch.setDisable(true);
            
            fetch.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                     // Clear items and add all for the new table
                    fetch.setDisable(true);
                    // Recorded before the load starts; displayData sets it again from the loaded
                    // table name.
                    currentRelationProperty.setValue(relationSelectorOutlet.getSelectionModel().getSelectedItem());
                    relationsOutlet.getSelectionModel().clearSelection();
                    data.clear();
                    // Showing the bar resets it to 0, and it keeps Fetch disabled if the selection
                    // changes during the load.
                    fetchProgress.setVisible(true);
                    fetchProgress.setProgress(0);
                    // The delegate below runs on the FX thread. Both loadComplete and loadFailed
                    // hide the bar and re-enable Fetch, so the button is back in either outcome.
                    loadData(SchemaManager.sharedInstance().getRelationByName(relationSelectorOutlet.getSelectionModel().getSelectedItem()), 
                            new LoadDelegate() {
                        @Override
                        public void loadComplete(RelationData rData) {
                            fetchProgress.setVisible(false);
                            fetch.setDisable(false);
                            // displayData replaces the columns, rows and Add selectors.
                            relationsEditor.displayData(rData);
                        }

                        @Override
                        public void loadFailed(Exception e) {
                            fetchProgress.setVisible(false);
                            fetch.setDisable(false);
                            // On failure the table keeps whatever it showed before the fetch.
                            DialogFactory.createMessageDialog("Error", "There was an exception while loading the relation table data:\n" + e.getMessage()).show();
                        }

                        @Override
                        public void updateProgress(double progress) {
                            fetchProgress.setProgress(progress);
                        }
                    });
                }
            });
            fetchProgress.setVisible(false);
            fetchProgress.setMinHeight(15);
            fetchProgress.setMaxWidth(Double.MAX_VALUE);
            
            BorderPane.setMargin(sar, new Insets(0, 5, 0, 0));
            BorderPane.setMargin(fetchProgress, new Insets(5, 0, 0, 0));
            BorderPane.setMargin(fetch, new Insets(0, 0, 0, 5));

            BorderPane.setAlignment(sar, Pos.CENTER);
            BorderPane.setAlignment(relationSelectorOutlet, Pos.CENTER);
            BorderPane.setAlignment(fetch, Pos.CENTER);
            BorderPane.setAlignment(fetchProgress, Pos.CENTER);

            relationSelectorContainer.setPadding(new Insets(5));
            relationSelectorContainer.setLeft(sar);
            relationSelectorContainer.setCenter(relationSelectorOutlet);
            relationSelectorContainer.setRight(fetch);
            relationSelectorContainer.setBottom(fetchProgress);
            
            relationSelectorContainer.getStyleClass().add("transparent");
            TitledPane filtersTitle = new TitledPane("Relation table", relationSelectorContainer);
            filtersTitle.setCollapsible(false);
            TitledPane relationsTitle = new TitledPane("Relations", this.relationsEditor);
            relationsTitle.setCollapsible(false);
            relationsTitle.setMaxHeight(Double.MAX_VALUE);
            relationsTitle.setMaxWidth(Double.MAX_VALUE);
            
            setTop(filtersTitle);
            setCenter(relationsTitle);
        }
        
        /**
         * Shows the rows of the loaded relation and holds Delete, Add and Excel import. Add reads
         * the selectors that displayData builds for the current table.
         */
        private class RelationsEditor extends BorderPane {
            private final TableView<RelationInstance> tableView;
            private final HBox                        addDetails;
            /**
             * One entry per reference of the loaded table, pairing that table's record selector
             * with the column name the value goes into. displayData rebuilds it and Add reads it.
             */
            private final List<Binding<DatabaseObjectManager.DBObjectSelector, String>> addSelectorsWithReferencingName;
            
            private RelationsEditor() {
                super();
                
                this.tableView = new TableView<>();
                tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                tableView.setMaxWidth(Double.MAX_VALUE);
                tableView.setMaxHeight(Double.MAX_VALUE);
                
                addSelectorsWithReferencingName = new ArrayList<>();
                addDetails                      = new HBox(5);
                addDetails.setAlignment(Pos.BASELINE_CENTER);
                
                Button delete = new Button("Delete");
                // Bound to the selection, so Delete is enabled only while a row is selected.
                delete.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
                delete.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        DialogFactory.createConfirmationDialog("Warning", "Are you sure you want to delete this relation?", new DialogFactory.ConfirmationDialogDelegate() {
                            @Override
                            public void confirmationDialogYesCallback() {
                                try {
                                    // The signature is taken from the output signatures by the
                                    // current table name, and the last primary key column is used,
                                    // as in loadData.
                                    Signature sig = SchemaManager.sharedInstance().getOutputSignatures().get(currentRelationProperty.getValue());
                                    String pkColumn = null;
                                    for (String pk : sig.getPrimaryKey()) {
                                        pkColumn = pk;
                                    }
                                    // Without a primary key column nothing is deleted, and the
                                    // only report is a line on standard error.
                                    if (pkColumn != null) {
                                        // The database delete comes first; the row leaves the view
                                        // only after it succeeds, so a SQLException leaves it
                                        // displayed.
                                        OutputDBProxy.sharedInstance().deleteRelation(currentRelationProperty.getValue(), pkColumn,tableView.getSelectionModel().getSelectedItem().getPrimaryKey());
                                        StatusTextManager.fireStatusTextUpdate("Deleted relation!");
                                        tableView.getItems().remove(tableView.getSelectionModel().getSelectedItem());
                                    } else {
                                        System.err.println("Can't find PK for table " + currentRelationProperty.getValue());
                                    }
                                } catch (SQLException ex) {
                                    Logger.getLogger(RelationsViewer.class.getName()).log(Level.SEVERE, null, ex);
                                    DialogFactory.createMessageDialog("Error", "The database encountered an error:\n" + ex.getMessage()).show();
                                }
                            }

                            @Override
                            public void confirmationDialogNoCallback() {}
                        }).show();
                    }
                });
                HBox delImport = new HBox(5);
                delImport.setPadding(new Insets(5));
                Button add     = new Button("Add"),
                       impord  = new Button("Import Excel file...");
                
                add.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        // Add acts only when the relation has at least two referenced columns;
                        // with one or none the button does nothing.
                        if (addSelectorsWithReferencingName.size() > 1) {
                            List<Binding<TableAndRecord, String>> toSave = new ArrayList<>();
                            for (Binding<DatabaseObjectManager.DBObjectSelector, String> b : addSelectorsWithReferencingName) {
                                // If any selector is empty, the handler returns silently and
                                // nothing is saved or shown.
                                if (b.getFirst().selectedItemProperty().getValue() == null) return;
                                toSave.add(new Binding<>(b.getFirst().wrapSelectedValue(), b.getSecond()));
                            }
                            RelationInstance relationInstance = new RelationInstance();
                            ComplexObject co = new ComplexObject();
                            // These four fields mark the row as a manual insert awaiting no review
                            // and not rejected.
                            co.put("ddcm_source_type", "Manual Insert");
                            co.put("ddcm_source", "Data Review Module");
                            co.put("ddcm_needs_review", false);
                            co.put("ddcm_is_rejected", false);
                            for (Binding<TableAndRecord, String> b : toSave) {
                                // The new row stores the referenced record's primary key under the
                                // column name. The instance stores the whole TableAndRecord under
                                // the same name, which is the key the table cells read.
                                co.put(b.getSecond(), b.getFirst().getSecond().getPrimaryKey());
                                relationInstance.getData().put(b.getSecond(), new SimpleObjectProperty<>(b.getFirst()));
                            }
                            try {
                                // The insert goes to the table named in currentRelationProperty
                                // and returns the new row's key.
                                Comparable key = ComplexObjectUpdatersManager.sharedInstance().load(currentRelationProperty.getValueSafe(), co);
                                // Closed as the importers do when done, so the next Add looks the
                                // table up afresh and finds no relation deleted since.
                                ComplexObjectUpdatersManager.sharedInstance().closeAllUpdaters();
                                // The returned key becomes the instance's primary key, so Delete
                                // can target this row without a refetch.
                                relationInstance.setPrimaryKey(key);
                                tableView.getItems().add(relationInstance);
                                StatusTextManager.fireStatusTextUpdate("Inserted relation!");
                            } catch (SQLException ex) {
                                Logger.getLogger(RelationsViewer.class.getName()).log(Level.SEVERE, null, ex);
                                DialogFactory.createMessageDialog("Error",
                                        "The database encountered an error:\n" + ex.getMessage()).show();
                            } catch (Exception ex) {
                                Logger.getLogger(RelationsViewer.class.getName()).log(Level.SEVERE, null, ex);
                                DialogFactory.createMessageDialog("Error",
                                        "The database encountered an error:\n" + ex.getMessage()).show();
                            }
                        }
                    }
                });
                impord.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        // Opens the Excel importer window. importDone does nothing, so the rows
                        // shown stay as they were, and a failure is only printed to standard
                        // error.
                        ExcelRelationImporter s = new ExcelRelationImporter(new ExcelImportDelegate() {
                            @Override
                            public void importDone() {}
                            
                            @Override
                            public void importFailedWithException(Exception e) {
                                System.err.println("Caught exception after failed relation import: " + e.getMessage());
                            }
                        });
                        s.show();
                    }
                });
                // Left side order: Delete, a separator, Import, then two separators.
                delImport.getChildren().addAll(delete, new Separator(Orientation.VERTICAL), impord, new Separator(Orientation.VERTICAL), new Separator(Orientation.VERTICAL));
                BorderPane controls = new BorderPane();
                controls.getStyleClass().add("transparent");
                controls.setLeft(delImport);
                controls.setRight(add);
                controls.setCenter(addDetails);
                controls.setMaxWidth(Double.MAX_VALUE);
                BorderPane.setMargin(controls, new Insets(5));
                System.out.println("TODO: add filters for relation table (see code commented out below)");
                
                setCenter(tableView);
                setBottom(controls);
            }
            
            /**
             * Rebuilds the view for one loaded relation: its columns, an Add selector per
             * reference, and its rows. Every clear below runs first so nothing from the previous
             * table survives.
             */
            private void displayData(RelationData rData) {
                Editor.this.currentRelationProperty.setValue(rData.getTable());
                this.tableView.getSelectionModel().clearSelection();
                this.tableView.getColumns().clear();
                this.tableView.getItems().clear();
                this.addDetails.getChildren().clear();
                this.addSelectorsWithReferencingName.clear();
                
                for (final Map.Entry<Reference, String> entry : rData.getColumns().entrySet()) {
                    // Taken the same way as the column name in loadData, the first entry of a copy
                    // of the key set, so it names the same column.
                    final String ref = new ArrayList<>(entry.getKey().keySet()).get(0);
                    TableColumn<RelationInstance, String> c = new TableColumn<>(ref + 
                        " (" + entry.getKey().getReferenced().getName() + ")");
                    c.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<RelationInstance,String>,ObservableValue<String>>() {
                        @Override
                        public ObservableValue<String> call(TableColumn.CellDataFeatures<RelationInstance, String> cellData) {
                            // The cell shows the referenced record as printed by ObjectPrinter,
                            // read from the row under the column name.
                            TableAndRecord tr = cellData.getValue().getData().get(entry.getValue()).getValue();
                            return (ObservableValue)(new SimpleStringProperty(ObjectPrinter.print(tr.getSecond())));
                        }
                    });
                    // Columns share the current table width equally; for example, a width of 600
                    // with 3 references gives 200 each. With no references the loop never runs, so
                    // the division never happens.
                    c.setPrefWidth(this.tableView.getWidth() * (1.0 / ((double)rData.getColumns().size())));
                    this.tableView.getColumns().add(c);
                    // Each referenced table's manager supplies a selector. Its GUI goes into
                    // addDetails with a label, and it is recorded with its column name for Add.
                    final DatabaseObjectManager manager = DatabaseObjectManagerRepository.sharedInstance().getManagerByName(entry.getKey().getReferenced().getName());
                    DatabaseObjectManager.DBObjectSelector dbObjectSelector = manager.getDBObjectSelector();
                    addSelectorsWithReferencingName.add(new Binding<>(dbObjectSelector, ref));
                    addDetails.getChildren().addAll
                        (new Label(ref + " (" + entry.getKey().getReferenced().getName() + ")"), dbObjectSelector.getGUIComponent(), new Separator(Orientation.VERTICAL));
                }
                // Closes the selector row with one more separator after the last selector.
                this.addDetails.getChildren().add(new Separator(Orientation.VERTICAL));
                // Populate table
                this.tableView.setItems(FXCollections.observableArrayList(rData.getRelationInstances()));
            }
        }
    }
}
