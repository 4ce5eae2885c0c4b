/*
 * A modal JavaFX dialog that reads a spreadsheet's first sheet and imports each data row as one
 * record of a chosen relation, plus records in the tables that relation references. The user opens
 * a file, whose first row supplies the column headers. The user then picks a relation and binds
 * header columns to table attributes, choosing a target when a table is referenced more than once.
 * On import, a background ImportJob walks the rows. For each row it loads the referenced objects
 * first, writes the keys they return into the relation's reference columns, and then loads the
 * relation object. Progress, completion and failure are passed back to the FX thread and on to the
 * ExcelImportDelegate.
 */
package be.dradenia.telin.tools.models.excel;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.DBAttribute;
import be.dradenia.telin.tools.database.managers.ComplexObjectUpdatersManager;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.utilities.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 *
 * The UI for importing relations from an Excel sheet.
 *
 */
public class ExcelRelationImporter extends Stage {

    /**
     * Target for the relation's own record; its null reference marks that it feeds no key columns,
     * and its name is the inner map key under which ImportJob keeps the relation object for each
     * row.
     */
    private final Target RELATION_TARGET = new Target("relation", null);

    public static final String DELIMITER = ";";

    private final ExcelImportDelegate importDelegate;

    private final ComboBox<Target> targetOutlet;

    /**
     * Maps each destination table name (the selected relation plus every table it references) to
     * the targets a binding may use; rebuilt from scratch whenever a relation is selected and read
     * by the table listener, the add-binding handler and nothing else.
     */
    private final Map<String, List<Target>> objectsPerTable;

    private final Label fileOutlet;

    private final ComboBox<ExcelColumn> columnsOutlet;

    /**
     * Table/column picker whose table list is supplied later by the relation listener, so it is
     * empty until a relation is chosen.
     */
    private final SchemaManager.DestinationManager destinationOutlet;

    /**
     * Header cells from the first row of the opened sheet; each keeps its cell index so data rows
     * are read at the same position.
     */
    private final ObservableList<ExcelColumn> columns;

    /**
     * Current column-to-attribute bindings shown in the list; ImportJob iterates this list on
     * every row, so it is cleared whenever the relation changes.
     */
    private final ObservableList<ExcelImportBinding> bindings;

    /**
     * Workbook of the last successfully opened file; ImportJob reads its first sheet through
     * getWorkbook.
     */
    private final ObjectProperty<Workbook> workbookProperty;

    private final FileChooser fc;

    /**
     * Selected relation name, read by ImportJob on every row as the table name for the relation
     * object.
     */
    private final ComboBox<String> relationsOutlet;

    /**
     * Bare file name of the opened workbook, written as the ddcm_source value on every object the
     * import loads.
     */
    private String fileName;

    /**
     * Builds the whole dialog and wires its listeners; nothing is imported until the Import button
     * calls prepareImport, which needs a file, a relation and bindings to have been set up through
     * these controls first.
     */
    public ExcelRelationImporter(final ExcelImportDelegate delegate) {

        this.importDelegate = delegate;

        targetOutlet = new ComboBox<>();

        objectsPerTable = new HashMap<>();

        fileOutlet = new Label();

        columns = FXCollections.observableArrayList();

        columnsOutlet = new ComboBox<>(columns);

        // Passed null, null here because its destinations only become known once a relation is
        // selected, at which point setDestinations fills them.
        destinationOutlet = SchemaManager.sharedInstance().getDestinationRelationEditor(null, null);

        bindings = FXCollections.observableArrayList();

        workbookProperty = new SimpleObjectProperty<>(null);

        fc = new FileChooser();

        fc.setTitle("Select an excel file");

        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Excel file filter", "*.xls",
                        "*.xlsx")
        );

        this.initModality(Modality.APPLICATION_MODAL);

        this.setTitle("Import relations from Excel");

        final Button selectFileButton = new Button("Select file...");

        selectFileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // A cancelled dialog returns null, leaving the label, headers and workbook
                // untouched.
                final File selectedFile = fc.showOpenDialog(null);

                if (selectedFile != null) {

                    fileOutlet.setText(selectedFile.getAbsolutePath());

                    fileName = selectedFile.getName();

                    // Headers are cleared before opening, and the workbook property is only
                    // replaced once creation succeeds, so a failed open leaves no headers but
                    // keeps any previously opened workbook.
                    columns.clear();

                    FileInputStream fis = null;

                    try {

                        System.out.println("Opening workbook [" + selectedFile.getName() + "]");

                        fis = new FileInputStream(selectedFile);

                        workbookProperty.setValue(WorkbookFactory.create(fis));

                        // Only the first sheet is used, and its first row is treated as the header
                        // row; a sheet with no first row yields no columns.
                        Sheet sheet = workbookProperty.getValue().getSheetAt(0);

                        Row row = sheet.getRow(0);

                        if (row != null) {

                            // The loop index becomes the column index of the ExcelColumn; blank
                            // header cells are skipped without shifting later indexes, so a header
                            // in cell 3 still reads cell 3 of every data row.
                            for (int j = 0; j < row.getLastCellNum(); j++) {

                                Cell cell = row.getCell(j);

                                if (cell != null) {

                                    columns.add(new ExcelColumn(cell.getStringCellValue(), j));

                                }

                            }

                        }

                    } catch (FileNotFoundException ex) {

                        Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);

                    } catch (IOException | InvalidFormatException ex) {

                        Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);

                    } finally {

                        // The stream is closed whether the workbook opened or not; a failure to
                        // close is only logged.
                        if (fis != null) {

                            try {

                                fis.close();

                            } catch (IOException ex) {

                                Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);

                            }

                        }

                    }

                }

            }

        });

        BorderPane safContainer = new BorderPane();

        safContainer.setLeft(selectFileButton);

        safContainer.setCenter(fileOutlet);

        HBox combos = new HBox(5);

        // When the user picks a destination table, the target combo is shown only if that table
        // has more than one target, e.g. a table referenced twice by the relation; otherwise the
        // single target is used implicitly by the add-binding handler.
        destinationOutlet.selectedTableProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue != null) {
                    // Looking up newValue assumes it is a key of objectsPerTable, which holds
                    // because the picker's destinations are set from that map's key set.
                    targetOutlet.setVisible(objectsPerTable.get(newValue).size() > 1);
                    if (objectsPerTable.get(newValue).size() > 1) {
                        targetOutlet.setItems(FXCollections.observableList(objectsPerTable.get(newValue)));
                    }
                }
            }
        });

        final Label bindingsFormatLabel = new Label("Bindings format: EXCEL COLUMN => ATTRIBUTE");

        final ListView<ExcelImportBinding> bindingsOutlet = new ListView<>(bindings);
        bindingsOutlet.setMaxWidth(Double.MAX_VALUE);
        bindingsOutlet.setMaxHeight(Double.MAX_VALUE);

        Label arrow = new Label("=>");

        final Button addBindingButton = new Button("Add binding");

        // Adding stays disabled until a destination table, a destination column and a spreadsheet
        // column are all selected; the target choice is checked in the handler instead.
        addBindingButton.disableProperty().bind(Bindings.or(
                destinationOutlet.selectedTableProperty().isNull().or(
                        destinationOutlet.selectedColumnProperty().isNull()
                ),
                columnsOutlet.getSelectionModel().selectedItemProperty().isNull()
        ));

        addBindingButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Target stub;
                // Mirrors the visibility rule of the table listener: with several targets the
                // user's choice in the target combo is used, otherwise the table's only target.
                if (objectsPerTable.get(destinationOutlet.selectedTableProperty().getValue()).size() > 1) {
                    stub = targetOutlet.getSelectionModel().getSelectedItem();
                } else {
                    stub = objectsPerTable.get(destinationOutlet.selectedTableProperty().getValue()).get(0);
                }
                // No target chosen for a multiply referenced table means the click is ignored
                // rather than creating a binding without a target.
                if (stub == null) {
                    return;
                }
                // The attribute records the selected table and column; ImportJob later groups
                // values by that table and by the target's name.
                bindings.add(new ExcelImportBinding(
                        columnsOutlet.getSelectionModel().getSelectedItem(),
                        new DBAttribute(
                                destinationOutlet.selectedTableProperty().getValue(),
                                destinationOutlet.selectedColumnProperty().getValue()
                        ),
                        stub
                ));
            }
        });

        final Button delete = new Button("Delete");

        // Deleting is only possible with a selected binding, so remove never receives null from
        // this button.
        delete.disableProperty().bind(bindingsOutlet.getSelectionModel().selectedItemProperty().isNull());

        delete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                bindings.remove(bindingsOutlet.getSelectionModel().getSelectedItem());
            }
        });

        combos.setAlignment(Pos.BASELINE_CENTER);

        HBox.setHgrow(destinationOutlet, Priority.ALWAYS);

        combos.getChildren().addAll(columnsOutlet, arrow, destinationOutlet, targetOutlet);

        HBox controls = new HBox(5);

        controls.getChildren().addAll(addBindingButton,
                new Separator(Orientation.VERTICAL), delete);

        BorderPane relationSelectionContainer = new BorderPane();

        // Relation names are taken once when the dialog is built and sorted for display; relations
        // added to the schema later do not appear.
        ObservableMap<String, Signature> relationSignaturesMap = SchemaManager.sharedInstance().getRelationSignaturesMap();

        ObservableList<String> relationSignatureNames = FXCollections.observableArrayList();

        relationSignatureNames.addAll(relationSignaturesMap.keySet());

        FXCollections.sort(relationSignatureNames);

        relationsOutlet = new ComboBox<>(relationSignatureNames);

        relationsOutlet.setMaxWidth(300);

        final Label warning = new Label();

        // Choosing another relation discards all bindings, because they name tables and targets of
        // the previous relation, then rebuilds the destination tables and the warning text for the
        // new one.
        relationsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Selection is cleared before the list is emptied so the delete button's selection
                // binding does not keep a removed item.
                bindingsOutlet.getSelectionModel().clearSelection();
                bindings.clear();
                objectsPerTable.clear();
                if (newValue != null) {
                    Signature relation = SchemaManager.sharedInstance().getRelationByName(newValue);
                    List<Target> objects = new ArrayList<>();

                    // The relation itself always has exactly this one target, so its table never
                    // shows the target combo unless a referenced table shares its name.
                    objects.add(RELATION_TARGET);

                    objectsPerTable.put(newValue, objects);
                    StringBuilder warningBuilder = new StringBuilder("This relation references the following tables: ");
                    boolean first = true;
                    // Each reference adds one target to its referenced table; a table referenced
                    // twice ends up with two targets and is listed only once in the warning.
                    for (Reference reference : relation.getReferences()) {
                        // Only the first reference to a table creates its list and appends its
                        // name to the warning, keeping the comma-separated list free of
                        // duplicates.
                        if (!objectsPerTable.containsKey(reference.getReferenced().getName())) {
                            objectsPerTable.put(reference.getReferenced().getName(), new ArrayList<Target>());
                            if (first) {
                                first = false;
                            } else {
                                warningBuilder.append(", ");
                            }
                            warningBuilder.append(reference.getReferenced().getName());
                        }
                        // The target name is the referenced table name plus the label of the
                        // reference's first key attribute, e.g. table person referenced via two
                        // attributes labelled author and editor gives person_author and
                        // person_editor.
                        String suffix = SchemaManager.sharedInstance().getLabelForRelationAttribute(newValue, reference.keySet().iterator().next());
                        List<Target> referencedObjects = objectsPerTable.get(reference.getReferenced().getName());
                        referencedObjects.add(new Target(reference.getReferenced().getName() + "_" + suffix, reference));
                    }
                    warningBuilder.append(". The importer will use look up keys to make connections.");
                    warning.setText(warningBuilder.toString());
                } else {
                    warning.setText("");
                }
                // Runs for null too, when the map has just been cleared, so the picker then offers
                // no tables.
                destinationOutlet.setDestinations(FXCollections.observableArrayList(objectsPerTable.keySet()));
            }
        });

        Label clear = new Label("Warning: selecting a new relation will clear all existing bindings.");

        BorderPane.setMargin(warning, new Insets(5));
        BorderPane.setMargin(relationsOutlet, new Insets(5));
        BorderPane.setMargin(clear, new Insets(5));

        relationSelectionContainer.setTop(clear);
        relationSelectionContainer.setBottom(warning);
        relationSelectionContainer.setCenter(relationsOutlet);

        BorderPane controlsContainer = new BorderPane();

        controlsContainer.setMaxWidth(Double.MAX_VALUE);

        controlsContainer.setCenter(combos);
        controlsContainer.setRight(controls);

        final Button importButton = new Button("Import");

        // Import starts with whatever bindings exist; no check is made here that a file or
        // relation was chosen.
        importButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                prepareImport();
            }
        });

        VBox content = new VBox();

        VBox.setMargin(safContainer, new Insets(5));
        VBox.setMargin(bindingsFormatLabel, new Insets(5));
        VBox.setMargin(controlsContainer, new Insets(5));
        VBox.setMargin(bindingsOutlet, new Insets(5));

        VBox.setVgrow(bindingsOutlet, Priority.ALWAYS);

        content.setPrefWidth(1200);

        content.getChildren().addAll(safContainer, new Separator(Orientation.HORIZONTAL),
                relationSelectionContainer, new Separator(Orientation.HORIZONTAL),
                bindingsFormatLabel, controlsContainer, bindingsOutlet,
                new Separator(Orientation.HORIZONTAL),
                importButton);

        final Scene scene = new Scene(content);

        this.setScene(scene);

    }

    /**
     * Replaces this window's content with a message and progress bar, then runs an ImportJob on a
     * new thread whose callbacks are forwarded to the FX application thread.
     */
    private void prepareImport() {

        final Stage importStage = new Stage();

        importStage.initModality(Modality.APPLICATION_MODAL);

        importStage.setTitle("Importing...");

        final Label messageLabel = new Label();
        
        messageLabel.setWrapText(true);

        messageLabel.setMaxWidth(Double.MAX_VALUE);

        messageLabel.setAlignment(Pos.CENTER);

        messageLabel.setTextAlignment(TextAlignment.CENTER);

        final ProgressBar progressBar = new ProgressBar();

        progressBar.setMaxWidth(Double.MAX_VALUE);

        progressBar.setMinWidth(20);

        BorderPane content = new BorderPane();

        BorderPane.setMargin(messageLabel, new Insets(0, 0, 10, 0));

        BorderPane.setAlignment(progressBar, Pos.CENTER);

        BorderPane.setAlignment(messageLabel, Pos.CENTER);

        content.setPadding(new Insets(15));

        content.setBottom(progressBar);

        content.setCenter(messageLabel);

        // The import runs off the FX thread so the window stays responsive; the thread is started
        // before the progress scene is installed, which is harmless because every UI update is
        // deferred with runLater.
        new Thread(new ImportJob(new ImportDelegate() {

            @Override
            public void updateProgress(final double progress) {

                // JavaFX controls may only be touched on the FX application thread, so each
                // callback from the worker thread is posted there rather than applied directly.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        progressBar.setProgress(progress);

                    }

                });

            }

            @Override
            public void updateMessage(final String msg) {

                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        messageLabel.setText(msg);

                    }

                });

            }

            @Override
            public void importDone() {

                // On success the importer window, now showing progress, is closed before the outer
                // delegate is told, so the delegate sees a closed dialog.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        ExcelRelationImporter.this.close();

                        importDelegate.importDone();

                    }

                });

            }

            @Override
            public void exception(final Exception e) {

                // On failure the window is left open on the progress view and only the outer
                // delegate is informed.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        importDelegate.importFailedWithException(e);

                    }

                });

            }

        })).start();

        content.getStyleClass().add("home");

        final Scene scene = new Scene(content, 800, 200);

        scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");

        // the progress view replaces the content of this importer window
        this.setScene(scene);

    }

    /**
     * Returns null until a file has been opened successfully.
     */
    public Workbook getWorkbook() {

        return workbookProperty.getValue();

    }

    /**
     * Converts a cell that the row switches did not handle; for a formula cell it uses the cached
     * result rather than evaluating it, and any other cell is read as a string.
     */
    private static String otherCellValue(Cell cell) {
        if (cell.getCellType() != Cell.CELL_TYPE_FORMULA) {
            return cell.getStringCellValue();
        }
        // A cached numeric result of 3.0 becomes "3", while 2.5 stays "2.5"; infinities keep the
        // double form. Booleans become "true" or "false", and an error result becomes "", which
        // counts as blank.
        switch (cell.getCachedFormulaResultType()) {
            case Cell.CELL_TYPE_NUMERIC:
                double dValue = cell.getNumericCellValue();
                if (dValue == Math.floor(dValue) && !Double.isInfinite(dValue)) {
                    return "" + (long) dValue;
                }
                return "" + dValue;
            case Cell.CELL_TYPE_BOOLEAN:
                return "" + cell.getBooleanCellValue();
            case Cell.CELL_TYPE_ERROR:
                return "";
            default:
                return cell.getStringCellValue();
        }
    }

    /**
     * Links a spreadsheet column to a table attribute and to the target that decides which object
     * of that table the value goes into for each row.
     */
    private class ExcelImportBinding extends Binding<ExcelColumn, DBAttribute> {

        private final Target target;

        public ExcelImportBinding(ExcelColumn source, DBAttribute destination, Target target) {
            super(source, destination);
            this.target = target;
        }

        public Target getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return getFirst().getName() + " => " + getSecond().toString() + " (" + target.toString() + ")";
        }

    }

    /**
     * A row's object for one table and target, carrying the reference whose key columns on the
     * relation object must receive the key returned when this object is loaded; null for the
     * relation object itself.
     */
    private class ComplexObjectWithReference extends ComplexObject {

        private final Reference reference;

        public ComplexObjectWithReference(Reference r) {
            super();
            reference = r;
        }

        public Reference getReference() {
            return reference;
        }

    }

    /**
     * One selectable destination object; its name is shown in the combo and groups values per row,
     * and its reference is null only for the relation target.
     */
    private class Target {

        private final String name;

        private final Reference reference;

        public Target(String name, Reference reference) {
            this.name = name;
            this.reference = reference;
        }

        public String getName() {
            return name;
        }

        public Reference getReference() {
            return reference;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Callbacks ImportJob uses to report back; the implementation in prepareImport posts each one
     * to the FX thread.
     */
    private interface ImportDelegate {

        public void updateProgress(double progress);

        public void updateMessage(String msg);

        public void importDone();

        public void exception(Exception e);

    }

    /**
     * Worker that imports every non-blank data row of the first sheet using the current bindings,
     * stopping at the first exception.
     */
    private class ImportJob implements Runnable {

        private final ImportDelegate delegate;

        private ImportJob(ImportDelegate delegate) {

            this.delegate = delegate;

        }

        @Override
        public void run() {

            try {

                delegate.updateMessage("Reading file...");

                // The last row index serves as the progress denominator; with a header row only it
                // is 0 and the loop below never runs, so no division by zero happens.
                double amount = getWorkbook().getSheetAt(0).getLastRowNum();

                // Starts at 1 because row 0 holds the headers; the sheet is fetched again on each
                // pass from the same workbook.
                for (int i = 1; i <= getWorkbook().getSheetAt(0).getLastRowNum(); i++) {

                    Row row = getWorkbook().getSheetAt(0).getRow(i);

                    // Rows that were never written in the sheet are skipped without any message or
                    // progress update.
                    if (row == null) {

                        continue;

                    }

                    // A row counts only if at least one of its cells, converted to text, is
                    // non-blank, so rows of empty or whitespace cells are skipped; the bound
                    // columns need not be the non-blank ones.
                    boolean valid = false;

                    // Runs one past the last cell index, since getLastCellNum is already one past
                    // it; that extra cell comes back null and is treated as blank.
                    for (int j = 0; j <= row.getLastCellNum(); j++) {

                        Cell cell = row.getCell(j);

                        String stringValue = "";

                        if (cell != null) {

                            switch (cell.getCellType()) {

                                case Cell.CELL_TYPE_NUMERIC:
                                    //
                                    // cell contains numeric value
                                    //
                                    double dValue = cell.getNumericCellValue();
                                    if (dValue == Math.floor(dValue) && !Double.isInfinite(dValue)) {
                                        stringValue = "" + (long) dValue;
                                    } else {
                                        stringValue = "" + dValue;
                                    }
                                    break;
                                case Cell.CELL_TYPE_STRING:
                                    //
                                    // cell contains string
                                    //
                                    stringValue = cell.getStringCellValue();
                                    break;
                                case Cell.CELL_TYPE_BOOLEAN:
                                    //
                                    // cell contains boolean value
                                    //
                                    stringValue = "" + cell.getBooleanCellValue();
                                    break;
                                default:
                                    //
                                    // for default case consider the string value
                                    //
                                    stringValue = otherCellValue(cell);
                                    break;

                            }

                        }

                        // The first non-blank cell is enough, so the scan stops early.
                        if (!stringValue.trim().isEmpty()) {

                            valid = true;

                            break;

                        }

                    }

                    if (valid) {

                        // Per row, values are grouped first by table name and then by target name,
                        // e.g. person -> {person_author, person_editor}, so each target becomes
                        // one separate object.
                        Map<String, Map<String, ComplexObjectWithReference>> complexObjectsPerTargetPerTable = new HashMap<>();

                        for (ExcelImportBinding binding : bindings) {

                            // A missing cell leaves that attribute unset on its object, and an
                            // object is created only when at least one of its bound cells exists.
                            Cell cell = row.getCell(binding.getFirst().getIndex());

                            if (cell != null) {

                                String stringValue;

                                switch (cell.getCellType()) {

                                    case Cell.CELL_TYPE_NUMERIC:
                                        //
                                        // cell contains numeric value
                                        //
                                        double dValue = cell.getNumericCellValue();
                                        if (dValue == Math.floor(dValue) && !Double.isInfinite(dValue)) {
                                            stringValue = "" + (long) dValue;
                                        } else {
                                            stringValue = "" + dValue;
                                        }
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        //
                                        // cell contains string
                                        //
                                        stringValue = cell.getStringCellValue();
                                        break;
                                    case Cell.CELL_TYPE_BOOLEAN:
                                        //
                                        // cell contains boolean value
                                        //
                                        stringValue = "" + cell.getBooleanCellValue();
                                        break;
                                    default:
                                        //
                                        // for default case consider the string value
                                        //
                                        stringValue = otherCellValue(cell);
                                        break;

                                }

                                // Values are trimmed before storing, so "  12 " is loaded as "12",
                                // and a blank cell becomes an empty string rather than being
                                // skipped.
                                stringValue = stringValue.trim();

                                if (!complexObjectsPerTargetPerTable.containsKey(binding.getSecond().getTable())) {

                                    complexObjectsPerTargetPerTable.put(binding.getSecond().getTable(), new HashMap<String, ComplexObjectWithReference>());

                                }

                                Map<String, ComplexObjectWithReference> objectsPerTargetForTable = complexObjectsPerTargetPerTable.get(binding.getSecond().getTable());

                                // The first bound value for a target creates its object with that
                                // target's reference; later bindings to the same target add
                                // columns to it.
                                if (!objectsPerTargetForTable.containsKey(binding.getTarget().getName())) {

                                    ComplexObjectWithReference complexObject = new ComplexObjectWithReference(binding.getTarget().getReference());

                                    objectsPerTargetForTable.put(binding.getTarget().getName(), complexObject);

                                }

                                ComplexObjectWithReference complexObject = objectsPerTargetForTable.get(binding.getTarget().getName());

                                complexObject.put(binding.getSecond().getColumn(), stringValue);

                            }

                        }

                        // The relation object is created even if no binding targets it, so every
                        // valid row still produces a relation record holding at least the
                        // provenance fields and reference keys.
                        if (!complexObjectsPerTargetPerTable.containsKey(relationsOutlet.getSelectionModel().getSelectedItem())) {

                            complexObjectsPerTargetPerTable.put(relationsOutlet.getSelectionModel().getSelectedItem(), new HashMap<String, ComplexObjectWithReference>());

                        }

                        if (!complexObjectsPerTargetPerTable.get(relationsOutlet.getSelectionModel().getSelectedItem()).containsKey(RELATION_TARGET.getName())) {

                            complexObjectsPerTargetPerTable.get(relationsOutlet.getSelectionModel().getSelectedItem()).put(RELATION_TARGET.getName(),
                                    new ComplexObjectWithReference(null));

                        }

                        ComplexObjectWithReference relationObject = complexObjectsPerTargetPerTable.get(relationsOutlet.getSelectionModel().getSelectedItem()).
                                get(RELATION_TARGET.getName());

                        // Referenced objects are loaded before the relation object because the
                        // relation needs the keys they return.
                        for (Map.Entry<String, Map<String, ComplexObjectWithReference>> objectsPerTargetForTable : complexObjectsPerTargetPerTable.entrySet()) {

                            //
                            // all targets not given the name of the relation are referenced tables
                            //
                            if (!objectsPerTargetForTable.getKey().equals(relationsOutlet.getSelectionModel().getSelectedItem())) {

                                for (Map.Entry<String, ComplexObjectWithReference> objectForTarget : objectsPerTargetForTable.getValue().entrySet()) {

                                    // Every loaded object is tagged with the same provenance
                                    // values: source type, file name and review and rejection
                                    // flags set to false.
                                    objectForTarget.getValue().put("ddcm_source_type", "Excel Import");

                                    objectForTarget.getValue().put("ddcm_source", fileName);

                                    objectForTarget.getValue().put("ddcm_needs_review", false);

                                    objectForTarget.getValue().put("ddcm_is_rejected", false);

                                    // The value returned by load for the referenced table is what
                                    // gets linked into the relation.
                                    Comparable loadedKey = ComplexObjectUpdatersManager.sharedInstance().load(objectsPerTargetForTable.getKey(), objectForTarget.getValue());

                                    // The same returned key is written into every key attribute of
                                    // the target's reference, so a reference with two key columns
                                    // receives it in both.
                                    for (String key : objectForTarget.getValue().getReference().keySet()) {

                                        relationObject.put(key, loadedKey);

                                    }

                                }

                            }

                        }

                        // The relation object gets the same provenance tags, added after the
                        // referenced keys so that nothing from the bindings is overwritten by
                        // those steps.
                        relationObject.put("ddcm_source_type", "Excel Import");

                        relationObject.put("ddcm_source", fileName);

                        relationObject.put("ddcm_needs_review", false);

                        relationObject.put("ddcm_is_rejected", false);

                        // A failure while loading the relation object is logged and, like a
                        // failure of a referenced object, ends the whole import through the outer
                        // handler.
                        try {

                            ComplexObjectUpdatersManager.sharedInstance().load(relationsOutlet.getSelectionModel().getSelectedItem(), relationObject);

                        } catch (Exception ex) {

                            Logger.getLogger(ExcelRelationImporter.class.getName()).log(Level.SEVERE, null, ex);

                            throw ex;

                        }

                        delegate.updateMessage("Imported row " + i);

                        // Progress is the row index over the last row index, e.g. row 2 of a sheet
                        // whose last row is 4 reports 0.5; skipped rows do not report, so the bar
                        // may jump.
                        delegate.updateProgress(1.0 * i / amount);

                    }

                }

                // Reached only if every row was processed without an exception.
                delegate.importDone();

            } catch (Exception ex) {
                
                // Any exception ends the loop, so later rows are not attempted and earlier rows
                // are not revisited; the failure goes to the delegate.
                ex.printStackTrace();

                delegate.exception(ex);

            }

        }

    }

}
