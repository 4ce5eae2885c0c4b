/*
 * Shows a modal JavaFX window for importing the first sheet of an Excel workbook into database
 * tables, then inserts the rows on a background thread. Picking a file loads the workbook and
 * fills the column list from the header row. The user then pairs Excel columns with table
 * attributes in an observable bindings list. Import swaps the window's scene for a progress view
 * and starts an ImportJob, which reads those bindings and the shared workbook property. The job
 * builds one or more records per table for each non-blank row, links the keys it gets back through
 * relation tables, reloads the affected tables and finally reports to the ExcelImportDelegate on
 * the FX thread.
 */
package be.dradenia.telin.tools.models.excel;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.DBAttribute;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.database.managers.ComplexObjectUpdatersManager;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.utilities.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
 * Used as a modal Stage; callers pass a delegate that is told once when the import succeeds or
 * fails.
 */
public class ExcelImporter extends Stage {
    /**
     * Separator for cell text in multi-valued bindings, e.g. "red;green" becomes two values.
     */
    public static final String DELIMITER = ";";
    private final Label fileOutlet;
    /**
     * Short name of the chosen file, without its folder; it is written into every imported record
     * as ddcm_source.
     */
    private String fileName;
    /**
     * Table-and-column picker from the SchemaManager; its selected table and column properties
     * supply the destination of a new binding.
     */
    private final SchemaManager.DestinationManager destinationOutlet;
    private final ComboBox<ExcelColumn> columnsOutlet;
    private final FileChooser fc;
    /**
     * Stays null until a workbook opens; the Import button is bound to it, so a null value keeps
     * importing disabled.
     */
    private final ObjectProperty<Workbook> workbookProperty;
    /**
     * Shared by the ListView and ImportJob; the job iterates it on its own thread while the import
     * runs.
     */
    private final ObservableList<ExcelImportBinding> bindings;
    private final ObservableList<ExcelColumn> columns;
    /**
     * Informed on the FX thread when the job finishes (importDone) or throws
     * (importFailedWithException).
     */
    private final ExcelImportDelegate importDelegate;

    public ExcelImporter(final ExcelImportDelegate delegate) {
        this.importDelegate = delegate;

        fileOutlet = new Label();
        columns = FXCollections.observableArrayList();
        columnsOutlet = new ComboBox<>(columns);
        columnsOutlet.setDisable(true);
        // Both column pickers start disabled and are enabled only after a file has been chosen.
        destinationOutlet = SchemaManager.sharedInstance().getDestinationEntityEditor(null, null);
        destinationOutlet.disable(true);
        bindings = FXCollections.observableArrayList();

        this.workbookProperty = new SimpleObjectProperty<>(null);

        fc = new FileChooser();
        fc.setTitle("Select an excel file");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel file filter", "*.xls", "*.xlsx"));

        // Must be called before the stage is first shown, since JavaFX rejects modality changes on
        // a visible stage.
        this.initModality(Modality.APPLICATION_MODAL);

        this.setTitle("Import from Excel");

        Button saf = new Button("Select file...");
        saf.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent t) {
                // A null result means the dialog was cancelled, and then nothing changes.
                File xl = fc.showOpenDialog(null);
                if(xl != null) {
                    columnsOutlet.setDisable(false);
                    destinationOutlet.disable(false);
                    fileOutlet.setText(xl.getAbsolutePath());
                    fileName = xl.getName();
                    // Column list and workbook are reset before opening, so a file that fails to
                    // open leaves the workbook null and the Import button disabled.
                    columns.clear();
                    workbookProperty.setValue(null);

                    // openen file
                    FileInputStream fis = null;

                    try {
                        System.out.println("Opening workbook ["+xl.getName()+"]");
                        fis = new FileInputStream(xl);
                        // WorkbookFactory picks the HSSF or XSSF format from the stream content,
                        // so both .xls and .xlsx work through this single call.
                        workbookProperty.setValue(WorkbookFactory.create(fis));

                        // the first row of the first sheet holds the column names
                        Sheet sheet = workbookProperty.getValue().getSheetAt(0);
                        Row row = sheet.getRow(0);
                        if (row != null) {
                            // getLastCellNum is one past the last cell index, so j <
                            // getLastCellNum visits every cell of the header row.
                            for (int j = 0; j < row.getLastCellNum(); j++) {
                                Cell cell = row.getCell(j);
                                if (cell != null) {
                                    // Empty header cells are skipped, yet each column keeps its
                                    // real index; with headers in A and C the entries carry
                                    // indices 0 and 2, and ImportJob reads data cells by that
                                    // index.
                                    columns.add(new ExcelColumn(cellValue(cell), j));
                                }
                            }
                        }
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException | InvalidFormatException ex) {
                        Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        if(fis != null) {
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
        safContainer.setLeft(saf);
        safContainer.setCenter(fileOutlet);

        final CheckBox multipleValues = new CheckBox("Multiple Values?");
        multipleValues.setSelected(false);
        
        Label b = new Label("Bindings format: EXCEL COLUMN => ATTRIBUTE");
        final ListView<ExcelImportBinding> bindingsOutlet = new ListView<>(bindings);
        bindingsOutlet.setMaxWidth(Double.MAX_VALUE);
        bindingsOutlet.setMaxHeight(Double.MAX_VALUE);
        Label arrow = new Label("=>");
        Button add = new Button("Add binding");
        // Adding a binding requires a destination table, a destination column and an Excel column
        // to be selected.
        add.disableProperty().bind(
                Bindings.or(
                    destinationOutlet.selectedTableProperty().isNull().or(destinationOutlet.selectedColumnProperty().isNull()),
                    columnsOutlet.getSelectionModel().selectedItemProperty().isNull()
                )
        );
        add.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent t) {
                // The checkbox state is read at click time, so each binding keeps the multi-valued
                // flag it had when it was added; duplicate bindings are not filtered.
                bindings.add(new ExcelImportBinding(multipleValues.isSelected(), columnsOutlet.getSelectionModel().getSelectedItem(), new DBAttribute(destinationOutlet.selectedTableProperty().getValue(), destinationOutlet.selectedColumnProperty().getValue())));
            }
        });
        Button delete = new Button("Delete");
        delete.disableProperty().bind(
                bindingsOutlet.getSelectionModel().selectedItemProperty().isNull()
        );
        delete.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent t) {
                // Removes the binding selected in the list view; the button is disabled when
                // nothing is selected.
                bindings.remove(bindingsOutlet.getSelectionModel().getSelectedItem());
            }
        });

        HBox combos = new HBox(5);
        combos.setAlignment(Pos.BASELINE_CENTER);
        HBox.setHgrow(destinationOutlet, Priority.ALWAYS);
        combos.getChildren().addAll(columnsOutlet, arrow, destinationOutlet, multipleValues);

        HBox controls = new HBox(5);
        controls.getChildren().addAll(add, new Separator(Orientation.VERTICAL), delete);

        BorderPane controlsContainer = new BorderPane();
        controlsContainer.setMaxWidth(Double.MAX_VALUE);
        controlsContainer.setCenter(combos);
        controlsContainer.setRight(controls);

        Button impord = new Button("Import");
        // Import is possible once a workbook is loaded, even with an empty bindings list.
        impord.disableProperty().bind(workbookProperty.isNull());
        impord.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent t) {
                // Runs on the FX thread; the actual row processing happens on the thread started
                // in prepareImport.
                prepareImport();
                
            }
        });

        VBox content = new VBox();

        VBox.setMargin(safContainer, new Insets(5));
        VBox.setMargin(b, new Insets(5));
        VBox.setMargin(controlsContainer, new Insets(5));
        VBox.setMargin(bindingsOutlet, new Insets(5));
        VBox.setVgrow(bindingsOutlet, Priority.ALWAYS);
        

        content.setPrefWidth(1200);

        content.getChildren().addAll(safContainer, new Separator(Orientation.HORIZONTAL), b, controlsContainer, bindingsOutlet, new Separator(Orientation.HORIZONTAL), impord);

        Scene s = new Scene(content);
        this.setScene(s);
    }
    
    /**
     * Replaces this window's scene with a label and a progress bar and starts the import thread.
     * Every delegate callback goes through Platform.runLater, because ImportJob calls them off the
     * FX thread and JavaFX controls may only be changed on that thread.
     */
    private void prepareImport() {
        Stage s = new Stage();
        s.initModality(Modality.APPLICATION_MODAL);
        s.setTitle("Importing...");
        final Label l = new Label();
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        l.setTextAlignment(TextAlignment.CENTER);
        final ProgressBar p = new ProgressBar();
        p.setMaxWidth(Double.MAX_VALUE);
        p.setMinWidth(20);

        BorderPane content = new BorderPane();
        

        BorderPane.setMargin(l, new Insets(0, 0, 10, 0));
        BorderPane.setAlignment(p, Pos.CENTER);
        BorderPane.setAlignment(l, Pos.CENTER);

        content.setPadding(new Insets(15));
        content.setBottom(p);
        content.setCenter(l);

        // The anonymous ImportDelegate passes the job's progress and messages to the progress bar
        // and label created above.
        Thread t = new Thread(new ImportJob(new ImportDelegate() {
            @Override
            public void updateProgress(final double progress) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        p.setProgress(progress);
                    }
                });
            }
            
            @Override
            public void updateMessage(final String msg) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        l.setText(msg);
                    }
                });
            }

            @Override
            public void importDone() {
                // On success this importer window closes first, then the outer delegate is
                // notified, both on the FX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ExcelImporter.this.close();
                        importDelegate.importDone();
                    }
                });
            }

            @Override
            public void exception(final Exception e) {
                // On failure the window stays open on the progress view and only the outer
                // delegate is told.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        importDelegate.importFailedWithException(e);
                    }
                });
            }
        })); t.start();

        content.getStyleClass().add("home");
        Scene scene = new Scene(content, 800, 200);
        scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
        // Stylesheet is resolved as a classpath resource; the progress scene replaces the bindings
        // scene of this same stage.
        this.setScene(scene);
    }

    /**
     * Background worker that reads rows 1..lastRowNum of the first sheet (row 0 is the header),
     * inserts the mapped records, links them, reloads tables and closes the updaters, in that
     * order.
     */
    private class ImportJob implements Runnable {

        private final ImportDelegate delegate;

        private ImportJob(ImportDelegate delegate) {
            this.delegate = delegate;
        }

        /**
         * Any exception stops the whole job and goes to delegate.exception; rows already loaded by
         * then are not undone here.
         */
        @Override
        public void run() {
            try {
                delegate.updateMessage("Reading file...");

                // Used as the progress denominator; it is only divided by inside the row loop,
                // which does not run when the last row index is 0.
                double amount = getWorkbook().getSheetAt(0).getLastRowNum();

                // getLastRowNum is inclusive, hence <=; missing rows come back null and are
                // skipped.
                for (int i = 1; i <= getWorkbook().getSheetAt(0).getLastRowNum(); i++) {
                    Row row = getWorkbook().getSheetAt(0).getRow(i);
                    boolean valid = false;

                    if (row != null) {
                        // a row is only imported when at least one cell is not blank
                        for (int j = 0; j <= row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);

                            String stringValue = "";
                            if (cell != null) {
                                // Whole numbers are written without a decimal part, e.g. 42.0
                                // gives "42" while 3.5 stays "3.5"; formula and other types go
                                // through cellValue.
                                switch (cell.getCellType()) {
                                    case Cell.CELL_TYPE_NUMERIC:
                                        double dValue = cell.getNumericCellValue();
                                        if (dValue == Math.floor(dValue) && !Double.isInfinite(dValue)) {
                                            // integer type
                                            stringValue = (long) dValue + "";
                                        } else {
                                            // floating-point type
                                            stringValue = dValue + "";
                                        }
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        stringValue = cell.getStringCellValue();
                                        break;
                                    case Cell.CELL_TYPE_BOOLEAN:
                                        stringValue = cell.getBooleanCellValue() + "";
                                        break;
                                    default:
                                        stringValue = cellValue(cell);
                                        break;
                                }

                            }

                            // The scan stops at the first cell whose text is not blank after
                            // trimming; a row without one is skipped and reports no progress.
                            if (!stringValue.trim().isEmpty()) {
                                valid = true;
                                break;
                            }
                        }

                        // Records are built per row, so values from different rows never share a
                        // ComplexObject.
                        if (valid) {
                            // Every single-valued binding that targets the same table writes into
                            // one object for that table; a second binding to the same column
                            // overwrites the first.
                            Map<String, ComplexObject> complexObjectsPerTable = new HashMap<>();
                            // Multi-valued bindings produce a separate one-column object for each
                            // value, all kept in that table's list.
                            Map<String, List<ComplexObject>> multiValuedComplexObjectsPerTable = new HashMap<>();
                            for (ExcelImportBinding binding : bindings) {
                                // A binding whose cell is missing in this row is skipped, so that
                                // column stays absent instead of being stored as an empty string.
                                Cell cell = row.getCell(binding.getFirst().getIndex());
                                if (cell != null) {

                                    String stringValue;
                                    switch (cell.getCellType()) {
                                        case Cell.CELL_TYPE_NUMERIC:
                                            double dValue = cell.getNumericCellValue();
                                            if(dValue == Math.floor(dValue) && !Double.isInfinite(dValue)){
                                                // integer type
                                                stringValue = ((long)dValue)+"";
                                            } else
                                                stringValue = dValue+"";
                                            break;
                                        case Cell.CELL_TYPE_STRING:
                                            stringValue = cell.getStringCellValue();
                                            break;
                                        case Cell.CELL_TYPE_BOOLEAN:
                                            stringValue = cell.getBooleanCellValue()+"";
                                            break;
                                        default:
                                            stringValue = cellValue(cell);
                                            break;
                                    }

                                    // Trimming happens before the delimiter check, so surrounding
                                    // spaces never count as a value.
                                    stringValue = stringValue.trim();
                                    if (!binding.isMultiValued()) {
                                        if (!complexObjectsPerTable.containsKey(binding.getSecond().getTable())) {
                                            complexObjectsPerTable.put(binding.getSecond().getTable(), new ComplexObject());
                                        }

                                        ComplexObject co = complexObjectsPerTable.get(binding.getSecond().getTable());
                                        co.put(binding.getSecond().getColumn(), stringValue);
                                    } else {
                                        if (!multiValuedComplexObjectsPerTable.containsKey(binding.getSecond().getTable())) {
                                            multiValuedComplexObjectsPerTable.put(binding.getSecond().getTable(), new ArrayList<>());
                                        }
                                        List<ComplexObject> l = multiValuedComplexObjectsPerTable.get(binding.getSecond().getTable());
                                        List<String> stringValues;
                                        // Example: "a; b" splits into "a" and " b", and each is
                                        // trimmed below, giving two objects with a and b.
                                        if(stringValue.contains(DELIMITER)) {
                                            stringValues = Arrays.asList(stringValue.split(DELIMITER));
                                        } else {
                                            stringValues = new ArrayList<>();
                                            if(!stringValue.isEmpty()) {
                                                stringValues.add(stringValue);
                                            }
                                        }
                                        // With no delimiter a single non-empty value gives one
                                        // object and an empty cell gives none.
                                        for(String string : stringValues) {
                                            ComplexObject multiValuedComplexObject = new ComplexObject();
                                            multiValuedComplexObject.put(binding.getSecond().getColumn(), string.trim());
                                            l.add(multiValuedComplexObject);
                                        }
                                    }


                                }
                            }

                            // Maps table name to the keys that load returned for this row; only
                            // tables with at least one successful insert get an entry.
                            Map<String, List<Comparable>> keysPerTable = new HashMap<>();
                            for (Map.Entry<String, ComplexObject> entry : complexObjectsPerTable.entrySet()) {
                                // Every record, relation records included, is stamped with the
                                // same four bookkeeping fields: the source type, the file name,
                                // and review and rejection flags set to false.
                                entry.getValue().put("ddcm_source_type", "Excel Import");
                                entry.getValue().put("ddcm_source", fileName);
                                entry.getValue().put("ddcm_needs_review", false);
                                entry.getValue().put("ddcm_is_rejected", false);
                                // Keys returned by load are collected per table so that relations
                                // between the tables of this row can be built afterwards. A failed
                                // insert (logged by the updater) returns null and is left out.
                                Comparable key = ComplexObjectUpdatersManager.sharedInstance().load(entry.getKey(), entry.getValue());
                                if (key != null && !keysPerTable.containsKey(entry.getKey())) {
                                    keysPerTable.put(entry.getKey(), new ArrayList<>());
                                }
                                if (key != null) {
                                    keysPerTable.get(entry.getKey()).add(key);
                                }
                            }
                            // Each multi-valued object is inserted on its own, so a table can gain
                            // several keys for one row.
                            for (Map.Entry<String, List<ComplexObject>> entry : multiValuedComplexObjectsPerTable.entrySet()) {
                                for (ComplexObject complexObject : entry.getValue()) {
                                    complexObject.put("ddcm_source_type", "Excel Import");
                                    complexObject.put("ddcm_source", fileName);
                                    complexObject.put("ddcm_needs_review", false);
                                    complexObject.put("ddcm_is_rejected", false);
                                    Comparable key = ComplexObjectUpdatersManager.sharedInstance().load(entry.getKey(), complexObject);
                                    if (key != null && !keysPerTable.containsKey(entry.getKey())) {
                                        keysPerTable.put(entry.getKey(), new ArrayList<>());
                                    }
                                    if (key != null) {
                                        keysPerTable.get(entry.getKey()).add(key);
                                    }
                                }

                            }

                            // extra: relaties tussen tabellen
                            if (keysPerTable.size() > 1) {
                                // Keyed by relation signature, so pairs of tables that share a
                                // relation table collect their link records in one list.
                                Map<Signature, List<ComplexObject>> relations = new HashMap<>();
                                // The order comes from the HashMap and is arbitrary; the j<k loops
                                // below still visit each unordered pair of tables exactly once.
                                List<String> tablesOrdered = new ArrayList<>(keysPerTable.keySet());
                                for (int j = 0; j < tablesOrdered.size() - 1; j++) {
                                    List<Comparable> l1 = keysPerTable.get(tablesOrdered.get(j));
                                    for (int k = j + 1; k < tablesOrdered.size(); k++) {
                                        List<Comparable> l2 = keysPerTable.get(tablesOrdered.get(k));
                                        // Pairs of tables that have no relation signature are
                                        // skipped.
                                        Signature relationSignatureForTables = SchemaManager.sharedInstance().getRelationSignatureForTables(tablesOrdered.get(j), tablesOrdered.get(k));
                                        if (relationSignatureForTables != null) {
                                            if (!relations.containsKey(relationSignatureForTables)) {
                                                relations.put(relationSignatureForTables, new ArrayList<>());
                                            }
                                            List<ComplexObject> relationsForTable = relations.get(relationSignatureForTables);
                                            // Every key of the first table is combined with every
                                            // key of the second; with keys [1] and [7, 8] this
                                            // gives two link records, (1,7) and (1,8).
                                            for (Comparable keyForTableT1 : l1) {
                                                for (Comparable keyForTableT2 : l2) {
                                                    ComplexObject relation = new ComplexObject();
                                                    // Each referencing attribute receives the key of
                                                    // whichever of the two tables it references; an
                                                    // attribute that references neither table is left
                                                    // unset.
                                                    for (String referencingAttribute : relationSignatureForTables.getReferencingAttributes()) {
                                                        if (relationSignatureForTables.getReferencedSignature(referencingAttribute).getName().equals(tablesOrdered.get(j))) {
                                                            relation.put(referencingAttribute, keyForTableT1);
                                                        } else if (relationSignatureForTables.getReferencedSignature(referencingAttribute).getName().equals(tablesOrdered.get(k))) {
                                                            relation.put(referencingAttribute, keyForTableT2);
                                                        }
                                                    }
                                                    relationsForTable.add(relation);
                                                }

                                            }
                                        }
                                    }
                                }

                                for (Map.Entry<Signature, List<ComplexObject>> entry : relations.entrySet()) {
                                    for (ComplexObject complexObject : entry.getValue()) {
                                        complexObject.put("ddcm_source_type", "Excel Import");
                                        complexObject.put("ddcm_source", fileName);
                                        complexObject.put("ddcm_needs_review", false);
                                        complexObject.put("ddcm_is_rejected", false);
                                        // Link records are inserted into the table named by the
                                        // relation signature, and their returned keys are not
                                        // kept.
                                        ComplexObjectUpdatersManager.sharedInstance().load(entry.getKey().getName(), complexObject);
                                    }
                                }
                            }

                            delegate.updateMessage("Imported row " + i);
                            // Example: row 5 with a last row index of 10 reports 0.5.
                            delegate.updateProgress(1.0 * i / amount);
                        }
                    }

                }

                // Progress restarts at zero for the table refresh phase.
                delegate.updateProgress(0.0);
                delegate.updateMessage("Refreshing data...");
                // The set keeps each destination table once, however many bindings point to it.
                HashSet<String> tables = new HashSet<>();
                for(ExcelImportBinding excelImportBinding : bindings) {
                    if (!tables.contains(excelImportBinding.getSecond().getTable())) {
                        tables.add(excelImportBinding.getSecond().getTable());
                    }
                }

                double amountOfTables = tables.size();
                int count = 0;
                for (final String table : tables) {
                    if (DatabaseObjectManagerRepository.sharedInstance().getManagerByName(table) != null) {
                        // reloadData is queued to run on the FX thread; the count and message
                        // below advance as soon as it is queued, and exceptions from the reload
                        // are only logged.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DatabaseObjectManagerRepository.sharedInstance().getManagerByName(table).reloadData();
                                } catch (Exception ex) {
                                    Logger.getLogger(ExcelImporter.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        });
                        // Tables without a registered manager are not counted, so progress can end
                        // below 1.0 before the explicit 1.0 below.
                        count++;
                        delegate.updateMessage("Reloaded data for table "+table);
                        delegate.updateProgress(1.0 * count / amountOfTables);
                    }
                }

                delegate.updateProgress(1.0);
                delegate.updateMessage("Closing connections...");
                // Updaters are closed only after every row and relation has been loaded; once
                // closed, the next load starts from the manager again.
                ComplexObjectUpdatersManager.sharedInstance().closeAllUpdaters();
                // Reached only when nothing threw, so importDone and exception are mutually
                // exclusive for one run.
                delegate.importDone();
            } catch (Exception ex) {
                // The stack trace goes to stderr as well as to the delegate that shows the
                // failure.
                ex.printStackTrace();
                delegate.exception(ex);
            }
        }
    }

    /**
     * Exposed so that bindings such as the Import button's disable state can observe when a
     * workbook appears.
     */
    public ObjectProperty<Workbook> workbookProperty() {
        return workbookProperty;
    }
    
    /**
     * Called repeatedly by ImportJob from its background thread to reach the first sheet.
     */
    public Workbook getWorkbook() {
        return workbookProperty.getValue();
    }
    
    public void setWorkbook(Workbook w) {
        workbookProperty.setValue(w);
    }

    /**
     * Turns a cell into text for the header names and for the types ImportJob does not handle
     * itself.
     */
    private static String cellValue(Cell cell) {
        // Formula cells are judged by their cached result, so no formula is evaluated here; a
        // cached 2.0 from =1+1 gives "2".
        int type = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case Cell.CELL_TYPE_NUMERIC:
                double dValue = cell.getNumericCellValue();
                // Whole numbers drop the ".0"; infinite values keep the double form because the
                // cast to long would not represent them.
                return dValue == Math.floor(dValue) && !Double.isInfinite(dValue) ? (long) dValue + "" : dValue + "";
            case Cell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue() + "";
            case Cell.CELL_TYPE_ERROR:
                // Error cells count as empty, so they never make a row valid on their own.
                return "";
            default:
                return cell.getStringCellValue();
        }
    }

    /**
     * Pairs an Excel column (first) with a destination table attribute (second), plus the flag
     * telling ImportJob whether to split the cell on DELIMITER.
     */
    private class ExcelImportBinding extends Binding<ExcelColumn, DBAttribute> {

        /**
         * Fixed at construction; to change it a binding must be deleted and added again.
         */
        private final boolean multiValued;

        public ExcelImportBinding(boolean multiValued, ExcelColumn source, DBAttribute destination) {
            super(source, destination);
            this.multiValued = multiValued;
        }

        public boolean isMultiValued() {
            return multiValued;
        }

        @Override
        public String toString() {
            // This text is what the bindings ListView displays, following the "EXCEL COLUMN =>
            // ATTRIBUTE" format shown above the list.
            return getFirst().getName() + " => " + getSecond().toString() + " (multiple values: "+multiValued+")";
        }
    }

    /**
     * Callbacks from ImportJob to the window; they are invoked on the worker thread, so
     * implementations must move UI work to the FX thread themselves.
     */
    private interface ImportDelegate {
        void updateProgress(double progress);
        void updateMessage(String message);
        void importDone();
        void exception(Exception e);
    }
}
