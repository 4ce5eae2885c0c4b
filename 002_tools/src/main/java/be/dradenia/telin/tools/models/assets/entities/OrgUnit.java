/*
 * Holds one record of the org_unit table together with its crawler state, and builds JavaFX views
 * over it. getFields turns the superclass's raw column map into labelled display entries and
 * formats the numeric last-scan stamp. getEditor builds a form over this object's fields. The
 * relevant-pages list is edited in place, while the URL and deep-scan flag are copied back only
 * when Save is pressed. Save also marks the record modified and writes it through OutputDBProxy. A
 * nested list cell renders taxonomy concept relations with a hyperlink that copies the concept
 * path to the clipboard.
 */
package be.dradenia.telin.tools.models.assets.entities;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.relations.RelationObject;
import be.dradenia.telin.tools.exceptions.MissingRecordException;
import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Represents an organizational unit.
 *
 */
public class OrgUnit extends DatabaseObject
{
    
    /**
     * This is the type value that OrgUnitManager.getCompanies matches, after trimming and ignoring
     * case.
     */
    public static final String TYPE_COMPANY = "Bedrijf";
    
    /**
     * Indicates that the org unit was not scanned by the website crawler.
     */
    public static final long NOT_YET_SCANNED = -1;
    
    private String              name;
    private String              type;
    private String              url;
    /**
     * Created once in the constructor and returned as is, so the editor's list view and callers of
     * getRelevantPages all see and change the same list.
     */
    private final ObservableList<String> relevantPages;
    
    /**
     * Holds either NOT_YET_SCANNED or a number whose decimal digits are parsed as yyyyMMddHHmmss:
     * four year digits, then two each for month, day, hour, minute and second.
     */
    private long   lastscan;
    private boolean needsDeepScan;
    private String  status;
    
    
    //-------------------------- Public Methods ---------------------------//
    
    
    public OrgUnit(String name, State state) {
        // The relevant-pages list starts empty. lastscan keeps the default 0 until setLastscan is
        // called, so a fresh object does not compare equal to NOT_YET_SCANNED.
        super("org_unit");
        this.name = name;
        relevantPages = FXCollections.observableArrayList();
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public void setUrl(String website)
    {
        this.url = website;
    }
    
    @Override
    public Map<String, Object> getFields()
    {
        // Starts from the map returned by the superclass and swaps the raw column keys for
        // labelled display keys.
        Map<String, Object> f = super.getFields();
        
        f.remove("name"); //display name is the name here
        f.remove("main_website");
        f.remove("lastscan");
        f.remove("status");
        f.remove("website_scan_status");
        
        f.put("Name", name);
        f.put("Main site", url);
        // A 14-digit yyyyMMddHHmmss stamp is reformatted as dd/MM/yyyy HH:mm, which drops the
        // seconds. If parsing fails, the error is logged and no Last scan entry is added.
        if(lastscan != NOT_YET_SCANNED) {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date d = df.parse(lastscan+"");
                DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                f.put("Last scan", df2.format(d));
            } catch (ParseException ex) {
                Logger.getLogger(OrgUnit.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            f.put("Last scan", "Unscanned");
        }
        f.put("Status", status);
        return f;
    }
    
    public ObservableList<String> getRelevantPages() {
        return relevantPages;
    }

    public long getLastscan() {
        return lastscan;
    }

    public void setLastscan(long lastscan) {
        this.lastscan = lastscan;
    }
    
    public boolean needsDeepScan() {
        // True when the flag is set or the unit was never scanned, so a lastscan of -1 forces a
        // deep scan whatever the flag holds. The editor's checkbox shows only the raw flag.
        return needsDeepScan || lastscan == -1l;
    }

    public void setNeedsDeepScan(boolean needsDeepScan) {
        this.needsDeepScan = needsDeepScan;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    @Override
    public String toString()
    {
        return name;
    }
    
    @Override
    public String getDisplayName()
    {
        return name;
    }
    
    public BorderPane getEditor() {
        // Each call builds a new form that reads the current field values once; later changes to
        // the fields do not show up in a form that is already open.
        return new OrgUnitEditor();
    }

    private class OrgUnitEditor extends BorderPane {
        private OrgUnitEditor() {
            // The grid has two columns: labels sit in a column that does not grow, and values sit
            // in one that takes the spare width. Even rows hold a label and a value, and odd rows
            // hold a separator spanning both columns.
            GridPane grid = new GridPane();
            grid.setPadding(new Insets(5));
            grid.setMaxWidth(Double.MAX_VALUE);
            grid.setMaxHeight(Double.MAX_VALUE);
            grid.setVgap(5);

            ColumnConstraints cc1 = new ColumnConstraints();
            cc1.setHgrow(Priority.NEVER);
            ColumnConstraints cc2 = new ColumnConstraints();
            cc2.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().addAll(cc1, cc2);

            Label l1 = new Label("Name: ");
            l1.getStyleClass().add("boldlabel");
            // Name and type are shown as plain labels and cannot be edited here; only the URL
            // field and the deep-scan checkbox feed into Save.
            final Label tf1 = new Label(name);
            grid.add(l1, 0, 0);
            grid.add(tf1, 1, 0);
            
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 1, 2, 1);

            Label lt = new Label("Type: ");
            lt.getStyleClass().add("boldlabel");
            final Label lta = new Label(type);
            grid.add(lt, 0, 2);
            grid.add(lta, 1, 2);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
            
            Label l2 = new Label("URL: ");
            l2.getStyleClass().add("boldlabel");
            final TextField tf2 = new TextField(url);
            grid.add(l2, 0, 4);
            grid.add(tf2, 1, 4);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 5, 2, 1);
            
            Label l4 = new Label("Last scan: ");
            l4.getStyleClass().add("boldlabel");
            // The label stays <N/A> only when lastscan is set but cannot be parsed. Otherwise it
            // is replaced by the formatted stamp or by Unscanned.
            Label l4a = new Label("<N/A>");
            if(lastscan != NOT_YET_SCANNED) {
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    Date d = df.parse(lastscan+"");
                    DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    l4a = new Label(df2.format(d));
                } catch (ParseException ex) {
                    Logger.getLogger(OrgUnit.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                l4a = new Label("Unscanned");
            }
            grid.add(l4, 0, 6);
            grid.add(l4a, 1, 6);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 7, 2, 1);
            
            Label l3 = new Label("Deep scan: ");
            l3.getStyleClass().add("boldlabel");
            final CheckBox cb3 = new CheckBox(" next scan is a deep scan.");
            cb3.setSelected(needsDeepScan);
            grid.add(l3, 0, 8);
            grid.add(cb3, 1, 8);    
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 9, 2, 1);

            final BorderPane centerPane = new BorderPane();
            centerPane.getStyleClass().add("transparent");
            // The list view is backed by relevantPages itself, so Add and Delete change the org
            // unit at once, without pressing Save.
            final ListView<String> relevantPagesOutlet = new ListView<>(relevantPages);
            Label lc = new Label("    Related pages: "); lc.getStyleClass().add("boldlabel");
            Button add7 = new Button("Add...");
            add7.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    DialogFactory.createInputDialog("Add new page", "Enter a hyperlink:", "Add", 
                        new DialogFactory.InputDialogDelegate() {
                        @Override
                        public void inputDialogOkCallback(String input) {
                            relevantPages.add(input);
                        }

                        @Override
                        public void inputDialogCancelCallback() {}
                    }).show();
                }
            });
            Button delete = new Button("Delete");
            // Delete is disabled while nothing is selected, so its handler runs only when there is
            // a selected entry to remove.
            delete.disableProperty().bind(relevantPagesOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    relevantPages.remove(relevantPagesOutlet.getSelectionModel().getSelectedItem());
                }
            });  
            HBox buttons = new HBox(5);
            BorderPane.setMargin(buttons, new Insets(5));
            buttons.getChildren().addAll(delete, new Separator(Orientation.VERTICAL), add7);
            BorderPane.setAlignment(buttons, Pos.CENTER_RIGHT);
            centerPane.setTop(lc);
            centerPane.setCenter(relevantPagesOutlet);
            centerPane.setBottom(buttons);
            // The related-pages section is hidden while the deep-scan box is ticked and shown
            // again when it is cleared.
            centerPane.visibleProperty().bind(cb3.selectedProperty().not());

            Button save = new Button("Save");
            save.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Save copies the form values into the fields, clears the review flag and
                    // marks the record MODIFIED before it is written.
                    url = tf2.getText();
                    needsDeepScan = cb3.isSelected();
                    setNeedsReview(false);
                    setState(State.MODIFIED);

                    try {
                        OutputDBProxy.sharedInstance().saveOrgUnit(OrgUnit.this);
                        StatusTextManager.fireStatusTextUpdate(
                            "Saved org unit " + name
                        );
                    } catch (SQLException ex) {
                        // On a database error the fields keep the new values and the state stays
                        // MODIFIED. The error is logged and shown in a message dialog.
                        Logger.getLogger(OrgUnit.class.getName()).log(Level.SEVERE, null, ex);
                        DialogFactory.createMessageDialog("Error", 
                            "The database failed with an exception:\n"
                            + ex.getMessage()
                        ).show();
                    }
                }
            });
            BorderPane.setMargin(save, new Insets(5));
            BorderPane.setAlignment(save, Pos.CENTER_RIGHT);

            setMaxWidth(Double.MAX_VALUE);
            setMaxHeight(Double.MAX_VALUE);
            setTop(grid);
            setCenter(centerPane);
            setBottom(save);
        }

        /**
         * Renders one taxonomy concept relation. The text lists its four-path relevance,
         * leaf-parent relevance and frequency, and the graphic is a hyperlink labelled with the
         * concept's full path.
         */
        private class OrgUnitTaxonomyConceptCell extends ListCell<RelationObject> {
            
            @Override
            protected void updateItem(final RelationObject item, boolean empty) {
                // Unbinding first lets setText and setGraphic below succeed even if these
                // properties had been bound, since a bound property cannot be set.
                textProperty().unbind();
                graphicProperty().unbind();
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    try {
                        // The concept is looked up by the relation's taxonomy_concept_id value. A
                        // MissingRecordException is logged, and the text and graphic are then not
                        // set for this item.
                        final Concept c = TaxonomyManager.sharedInstance().getObjectForKey((Comparable)item.getFields().get("taxonomy_concept_id"));
                        
                        StringBuilder sb = new StringBuilder();
                        sb.append("{four-path-relevance = ");
                        sb.append(item.getFields().get("four_path_relevance"));
                        sb.append(", leaf-parent-relevance = ");
                        sb.append(item.getFields().get("leaf_parent_relevance"));
                        sb.append(", frequency = ");
                        sb.append(item.getFields().get("frequency"));
                        sb.append("}");
                        setText(sb.toString());
                        
                        Hyperlink btn = new Hyperlink(c.getFullPath());
                                         
                        btn.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // Clicking the link puts the concept's full path as plain text on
                                // the system clipboard.
                                System.out.println("Copied to clipboard: " + c.getFullPath());
                                ClipboardContent content = new ClipboardContent();
                                content.putString(c.getFullPath());
                                Clipboard.getSystemClipboard().setContent(content);
                            }
                        });
                        
                        setGraphic(btn);
                    } catch (MissingRecordException ex) {
                        Logger.getLogger(OrgUnit.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

        }
    }
}
