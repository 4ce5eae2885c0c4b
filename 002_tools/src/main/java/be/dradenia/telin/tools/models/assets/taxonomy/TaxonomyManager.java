/*
 * Keeps the taxonomies read from the output database and makes every concept of every taxonomy the
 * manager's data, which reloadData gathers by a depth walk of each taxonomy. A single shared
 * instance is built on the first call to sharedInstance. analyze matches concept labels against a
 * text. Two JavaFX views are built on the same taxonomies list: a selector that picks a taxonomy
 * and then one of its concepts, and an editor with import, export, add and delete actions. Export
 * writes each taxonomy on a background thread as nested concept and label XML, and import reads
 * that same shape back.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.WordExtractor;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Works on the taxonomy_concept table, with Concept as its record type.
 */
public class TaxonomyManager extends DatabaseObjectManager<Concept> {
   
    /**
     * The selector's taxonomy combo and the editor's list view both use this list directly as
     * their items, so adds and removes made here show up in both.
     */
    private ObservableList<Taxonomy> taxonomies;
    
    
    /**
     * Set by sharedInstance on its first successful call and returned on every later call.
     */
    private static TaxonomyManager sharedInstance;
    
   
    /**
     * The data source hands the superclass an empty list. Concepts reach getData through
     * reloadData, one depth walk per taxonomy, for the taxonomies fetched here.
     */
    private TaxonomyManager() throws SQLException, JAXBException {
        super("taxonomy_concept", new DatabaseObjectManager.DatabaseObjectDataSource() {

            @Override
            public ObservableList getData() {
                return FXCollections.observableArrayList(new ArrayList());
            }

            @Override
            public boolean checkNeedReview() {
                // No concept is ever flagged here, and getItemsThatNeedReview likewise returns an
                // empty list.
                return false;
            }
        });
        // This must be assigned before the reloadData call below, because the override loops over
        // this list.
        taxonomies  = OutputDBProxy.sharedInstance().fetchTaxonomies();
        reloadData();
    }

    @Override
    public void reloadData() {
        // The superclass reload runs first, and then each taxonomy's concepts are appended in
        // depth-walk order. For example, two taxonomies with 3 and 4 concepts add 7 items after
        // whatever the base reload leaves.
        super.reloadData();
        for (Taxonomy taxonomy : taxonomies) {
            super.getData().addAll(taxonomy.depthWalk());
        }
    }
    
    /**
     * The instance is built lazily. A SQLException or JAXBException from the constructor is
     * rethrown unchecked, and because the field stays null, the next call tries again.
     */
    public static TaxonomyManager sharedInstance() {
        if (sharedInstance == null) {
            try {
                sharedInstance = new TaxonomyManager();
            } catch (SQLException | JAXBException ex) {
                throw new RuntimeException("Couldn't instantiate TaxonomyManager", ex);
            }
        }
        return sharedInstance;
    }
    
    public ObservableList<Taxonomy> getTaxonomies() {
        // This hands out the live list rather than a copy, so a caller's changes reach every view
        // built on it.
        return taxonomies;
    }

    @Override
    public Set<TableAndRecord> analyze(String analyze) {
        Set<TableAndRecord> concepts = new HashSet<>();
        for (Taxonomy taxonomy : taxonomies) {
            for (Concept concept : taxonomy.depthWalk()) {
                for (Label label : concept.getLabels()) {
                    if (WordExtractor.contains(analyze, label.getName(), false))
                        concepts.add(new TableAndRecord(getTable(), concept));
                }
            }
        }
        System.out.println("Found concepts: "+concepts);
        return concepts;
    }
 
    public String report() {
        // Both lines use the taxonomy count. With 3 taxonomies the text reads "You have 3 assets."
        // then a blank line and "3 taxonomies.".
        String rep = "You have " + taxonomies.size() + " assets.\n\n";
        rep += taxonomies.size() + " taxonomies.";
        return rep;
    }
    
    
    public Node getTaxonomyEditor() {
        // Each call builds a new editor, and all of them share the one taxonomies list.
        return new TaxonomyEditor();
    }
    
    private void exportTaxonomiesToDirectory(File directory) {
        // The copy is taken on the calling thread, so taxonomies added or removed in the UI while
        // the export runs don't change which ones get written.
        final List<Taxonomy> _taxonomies = new ArrayList<>(taxonomies); // threading reasons.
        // The work runs on a new thread started at the end of this method, so the method returns
        // at once. Results appear only on standard output or in the log.
        new Thread(new Runnable() { public void run() {
            for (Taxonomy taxonomy : _taxonomies) {
                try {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    DocumentBuilder b = f.newDocumentBuilder();
                    Document doc = b.newDocument();
                    // The root concept's element, with all its descendants built by fillUp,
                    // becomes the document element.
                    doc.appendChild(fillUp(doc, taxonomy.getRoot()));

                    // The name is taxonomie_ plus the lowercased root concept plus .xml, so a root
                    // named Animals gives taxonomie_animals.xml. createNewFile leaves an existing
                    // file alone, and the PrintWriter then truncates it.
                    File file = new File(directory, "taxonomie_"+taxonomy.getRoot().getConcept().toLowerCase()+".xml");
                    file.createNewFile();

                    // The LS load-and-save implementation is looked up in the registry. Its
                    // serializer is set to indent the output through format-pretty-print.
                    DOMImplementationLS impl = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
                    LSSerializer writer = impl.createLSSerializer();
                    writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

                    LSOutput output = impl.createLSOutput();
                    // Try-with-resources closes the writer once write returns, which flushes the
                    // XML to the file.
                    try (PrintWriter printWriter = new PrintWriter(file)) {
                        output.setCharacterStream(printWriter);

                        writer.write(doc, output);
                    }
                    System.out.println("Taxonomy exported to "+file.getName()+"!");

                } catch (ParserConfigurationException | IOException | ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ex) {
                    // A failure is logged and the loop moves on, so one taxonomy that fails to
                    // export doesn't stop the rest.
                    Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // Builds a concept element recursively: a name attribute, then one label child per export
        // label with name and lang, then one nested concept element per child. extractFromNode
        // reads this same shape on import.
        private Element fillUp(Document eFact, Concept c) {
            Element e = eFact.createElement("concept");
            
            e.setAttribute("name", c.getConcept());
            for (Label label : c.getExportLabels())
            {
                Element l = eFact.createElement("label");
                l.setAttribute("name", label.getName());
                l.setAttribute("lang", label.getLang());
                e.appendChild(l);
            }
            for (Concept child : c.getChildren()) {
                e.appendChild(fillUp(eFact, child));
            }
            return e;
        }
    }).start();
    }

    @Override
    public DBObjectSelector getDBObjectSelector() {
       // Each call returns a new selector bound to the shared taxonomies list.
       return new TaxonomySelector();
    }

    @Override
    public ObservableList<Concept> getItemsThatNeedReview() {
        return FXCollections.observableArrayList();
    }

    public void getObjectForKey(Object get) {
       throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    /**
     * The user picks a concept in two steps, first a taxonomy and then one of its concepts.
     * selectedItemProperty reports the chosen concept.
     */
    private class TaxonomySelector extends DBObjectSelector {

        private final HBox group = new HBox(5);
        private final ComboBox<Taxonomy> taxonomyPicker;
        private final ComboBox<Concept> conceptPicker;
        
        private TaxonomySelector() {
            super();
            taxonomyPicker = new ComboBox<>(taxonomies);
            
            conceptPicker = new ComboBox<>();
            conceptPicker.setMinWidth(250);
            // The concept combo stays disabled until a taxonomy is selected.
            conceptPicker.disableProperty().bind(taxonomyPicker.getSelectionModel().selectedItemProperty().isNull());
            // Drop-down cells show each concept's display name through ConceptCell.
            conceptPicker.setCellFactory(new Callback<ListView<Concept>, ListCell<Concept>>() {
                @Override
                public ListCell<Concept> call(ListView<Concept> p) {
                    return new ConceptCell();
                }
            });
            
            
            taxonomyPicker.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Taxonomy>() {
                @Override
                public void changed(ObservableValue<? extends Taxonomy> ov, Taxonomy t, Taxonomy t1) {
                    // The selection is cleared before the items are replaced, so the reported
                    // concept goes to null instead of keeping one from the previous taxonomy.
                    conceptPicker.getSelectionModel().clearSelection();
                    if (t1 != null) {
                        // The items are a fresh list made from the depth walk at selection time.
                        // Concepts added to the taxonomy afterwards appear only after it is picked
                        // again.
                        ObservableList<Concept> concepts = FXCollections.observableArrayList(t1.depthWalk());
                        conceptPicker.setItems(concepts);
                    } else {
                        // With no taxonomy selected, the concept combo gets an empty list.
                        conceptPicker.setItems(FXCollections.observableArrayList(new ArrayList()));                     
                    }
                }
            });
            
            group.getChildren().addAll(taxonomyPicker, conceptPicker);
        }

        
        
        @Override
        public Node getGUIComponent() {
            return group;
        }

        @Override
        public ReadOnlyObjectProperty<Concept> selectedItemProperty() {
            // This is null whenever no taxonomy or no concept is chosen.
            return conceptPicker.getSelectionModel().selectedItemProperty();
        }

        private class ConceptCell extends ListCell<Concept> {

            @Override
            protected void updateItem(Concept t, boolean bln) {
                super.updateItem(t, bln);
                // Empty cells and null items get null text, so a reused cell doesn't keep showing
                // an earlier concept's name.
                if (!bln && t != null) {
                    setText(t.getDisplayName());
                } else {
                    setText(null);
                }
            }
        }
        
    }
    
    /**
     * The left side holds a titled pane with the toolbar and the taxonomy list. The center shows
     * either the selected taxonomy's own editor or a placeholder.
     */
    private class TaxonomyEditor extends BorderPane {
        
        private final ListView<Taxonomy> taxonomiesOutlet;
        private final TitledPane noSelection;
        
        private TaxonomyEditor() {
            
            setStyle("-fx-background-color:black");
            
            // The placeholder is kept in a field so it can be put back in the center whenever the
            // selection clears.
            noSelection = new TitledPane("Concepts", new NoSelection("Select a taxonomy to start."));
            noSelection.setCollapsible(false);
            noSelection.setMaxWidth(Double.MAX_VALUE);
            noSelection.setMaxHeight(Double.MAX_VALUE);
            
            taxonomiesOutlet = new ListView<>(taxonomies);
            taxonomiesOutlet.setPrefWidth(300);
            
            taxonomiesOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Taxonomy>() {

                @Override
                public void changed(ObservableValue<? extends Taxonomy> ov, Taxonomy t, Taxonomy t1) {
                    // Each selection change swaps the center. A null selection brings back the
                    // placeholder, and otherwise the taxonomy supplies its editor through
                    // getEditor.
                    if (t1 == null) {
                        setCenter(noSelection);
                    } else {
                        setCenter(t1.getEditor());
                    }
                }
            });
            
            javafx.scene.control.Label title = new javafx.scene.control.Label("Taxonomies.");
            title.getStyleClass().add("title");
            title.getStyleClass().add("borderbot");
            title.setAlignment(Pos.CENTER);
            title.setMaxWidth(Double.MAX_VALUE);
            
            
            
            Button export = new Button("Export...");
            export.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent t) {
                    DirectoryChooser dc = new DirectoryChooser();
                    dc.setTitle("Export Taxonomies");
                    File directory = dc.showDialog(null);
                    // Canceling the chooser returns null, and then nothing is exported.
                    if (directory != null && directory.isDirectory()) {
                        exportTaxonomiesToDirectory(directory);
                    }
                }
            });
            
            Button impord = new Button("Import...");
            impord.setOnAction(new EventHandler<ActionEvent>() {
    
                @Override
                public void handle(ActionEvent t) {
                    FileChooser fc = new FileChooser();
                    fc.setTitle("Import Taxonomies");
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Taxonomy XML files", "*.xml"));
                    // Several files can be chosen at once. Each one is parsed and saved in turn
                    // inside this handler, so the UI waits until all of them are done.
                    List<File> taxs = fc.showOpenMultipleDialog(null);
                    if (taxs != null && !taxs.isEmpty()) {
                        for (File file : taxs) {
                            try {
                                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                                // no DTDs, so no external entities are resolved
                                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                DocumentBuilder b = f.newDocumentBuilder();
                                System.out.print("Reading taxonomy: "+file.getName()+"... ");
                                Document doc = b.parse(file);
                                System.out.println("Done!");
                                System.out.print("Converting... ");
                                // extractFromNode returns null when the document element isn't a
                                // concept element, and that file is logged and skipped.
                                Concept root = extractFromNode(doc.getDocumentElement());
                                if (root == null) {
                                    Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, "No concept element at the root of {0}", file.getName());
                                    continue;
                                }
                                root.setState(DatabaseObject.State.ADDED);
                                System.out.println("Done!\nSaving to database...");
                                // A new taxonomy is created in the database under the parsed
                                // root's name. The parsed root's export labels and children are
                                // then added onto that taxonomy's root before saveTaxonomy writes
                                // them.
                                Taxonomy tax = OutputDBProxy.sharedInstance().addTaxonomy(root.getConcept());

                                tax.getRoot().getExportLabels().addAll(root.getExportLabels());
                                for (Concept concept : root.getChildren())
                                    tax.getRoot().getChildren().add(concept);
                                OutputDBProxy.sharedInstance().saveTaxonomy(tax);
                                // The taxonomy joins the shared list only after the save succeeds.
                                // A parse or SQL failure is logged and the loop continues with the
                                // next file.
                                taxonomies.add(tax);
                            } catch (SAXException | IOException | ParserConfigurationException | SQLException ex) {
                                Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            });
            
            Button add2 = new Button("Add...");
            add2.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent t) {
                    DialogFactory.createInputDialog("New taxonomy", "Create a new taxonomy with name:", "Create", new DialogFactory.InputDialogDelegate() {

                        @Override
                        public void inputDialogOkCallback(String input) {
                            try {
                                // The name is stored in the database first. Only after that
                                // succeeds is the taxonomy added to the list and selected, which
                                // puts its editor in the center.
                                Taxonomy newTaxonomy = OutputDBProxy.sharedInstance().addTaxonomy(input);
                                taxonomies.add(newTaxonomy);
                                taxonomiesOutlet.getSelectionModel().clearSelection();
                                taxonomiesOutlet.getSelectionModel().select(newTaxonomy);
                                StatusTextManager.fireStatusTextUpdate("Succesfully added taxonomy "+newTaxonomy.getName()+".");
                            } catch (SQLException ex) {
                                Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, null, ex);
                                // A database error is both logged and shown in a dialog, and
                                // nothing is added to the list.
                                DialogFactory.createMessageDialog("Error", "The database encountered an error trying to create a taxonomy:\n"+ex.getMessage()).show();
                                
                            }
                        }

                        @Override
                        public void inputDialogCancelCallback() { }
                    }).show();
                }
            });
            
            Button delete = new Button("Delete...");
            // Delete is enabled only while a taxonomy is selected.
            delete.disableProperty().bind(taxonomiesOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent t) {
                    DialogFactory.createConfirmationDialog("Warning", "Deleting this taxonomy is irreversible. Are you sure you want to continue?", new DialogFactory.ConfirmationDialogDelegate() {

                        @Override
                        public void confirmationDialogYesCallback() {
                            try {
                                // The taxonomy is deleted in the database before it leaves the
                                // list. If deleteTaxonomy throws, the list stays as it was.
                                OutputDBProxy.sharedInstance().deleteTaxonomy(taxonomiesOutlet.getSelectionModel().getSelectedItem());
                                taxonomies.remove(taxonomiesOutlet.getSelectionModel().getSelectedItem());
                            } catch (SQLException ex) {
                                Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, null, ex);
                                DialogFactory.createMessageDialog("Error", "The database encountered an error:\n"+ex.getMessage()).show();
                            }
                        }

                        @Override
                        public void confirmationDialogNoCallback() { }
                    }).show();
                }
            });

            ToolBar toolbar = new ToolBar();
            // The toolbar shows Import and Export, a separator, then Add and Delete.
            toolbar.getItems().addAll(impord, export, new Separator(Orientation.VERTICAL), add2, delete);
                    
            
            BorderPane left = new BorderPane();
            left.setTop(toolbar);
            left.setCenter(taxonomiesOutlet);
            TitledPane leftTitle = new TitledPane("Taxonomies", left);
            leftTitle.setCollapsible(false);
            leftTitle.setMaxWidth(Double.MAX_VALUE);
            leftTitle.setMaxHeight(Double.MAX_VALUE);
            setLeft(leftTitle);
            // The editor starts with the placeholder because nothing is selected yet.
            setCenter(noSelection);
        }
        
        /**
         * Reads the export format recursively. A concept element becomes a Concept marked ADDED, a
         * label child becomes an export label with its name and lang, and any other child element
         * is read as a nested concept. Anything that is not a concept element yields null, and the
         * caller drops it.
         */
        private Concept extractFromNode(org.w3c.dom.Node node) {
            // Element names are compared without regard to case, so Concept and CONCEPT are both
            // accepted. Text and comment nodes never match here.
            if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("concept")) {
                Element e = (Element) node;
                Concept c = new Concept(e.getAttribute("name"));
                c.setState(DatabaseObject.State.ADDED);
                NodeList nl =  e.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    org.w3c.dom.Node child = nl.item(i);
                    if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        Element ce = (Element) child;
                        if (ce.getNodeName().equalsIgnoreCase("label"))
                            c.getExportLabels().add(new Label(ce.getAttribute("name"), ce.getAttribute("lang")));
                        else {
                            Concept cc = extractFromNode(child);
                            if (cc != null) {
                                cc.setState(DatabaseObject.State.ADDED);
                                c.addChild(cc);
                            }
                        }
                    }
                }
                return c;
            }
            return null;
        }
        
    }
}
