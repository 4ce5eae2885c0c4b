/*
 * Keeps a tree of concepts under one fixed root, plus a flat set of every concept reachable from
 * it, and makes itself the observer of each concept it visits. Lookups by name and the leaf query
 * scan the flat set, while depthWalk and conceptTrail follow the tree links. changed() empties the
 * flat set and the cached leaves, then rebuilds the flat set from the root. getEditor builds a
 * JavaFX pane whose TreeView mirrors the tree. There, adding a child, deleting, dragging a concept
 * to a new parent and saving each act on both the TreeItems and the Concept model, and Save hands
 * the whole taxonomy to the output database proxy.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.exceptions.NoSuchConceptException;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.InnerShadow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With NONE, JAXB binds only members that carry their own binding annotations, so no field here is
 * mapped by default.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Taxonomy")
@XmlRootElement(name = "Taxonomy")
public class Taxonomy extends DatabaseObject implements ConceptObserver
{
    /**
     * Fixed for the taxonomy's life; it is the starting point for flatten, depthWalk and the
     * editor's tree.
     */
    private final Concept root;
    private final String name;
    
    /**
     * Holds each concept reachable from the root at the last flatten, so find and
     * mostSpecificConcepts are only as current as that walk.
     */
    private final HashSet<Concept> concepts;
    /**
     * Filled on a mostSpecificConcepts() call while it is empty, and cleared again by changed().
     */
    private final HashSet<Concept> leaves;
    
    public Taxonomy(Concept root, String name)
    {
        super("taxonomy");
        
        this.root = root;
        this.name = name;
        this.concepts = new HashSet<>();
        this.leaves = new HashSet<>();
        
        // Flattening at construction lets find work at once and registers this taxonomy as
        // observer on every concept present; a null root fails here on setObserver.
        this.flatten(root);
    }
    
    public Concept getRoot()
    {
        return this.root;
    }
    
    public HashSet<String> allConcepts()
    {
        // Clearing and walking again picks up children added since the last walk; concepts sharing
        // a name collapse into one string in the result.
        concepts.clear();
        this.flatten(root);
        
        HashSet<String> data = new HashSet<>();
        for (Concept concept : this.concepts)
        {
            data.add(concept.getConcept());
        }
        return data;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public List<Concept> depthWalk()
    {
        // Delegates to the root, so the visiting order is whatever Concept.depthWalk produces.
        return this.root.depthWalk();
    }
    
    /**
     * Pre-order recursion, with depth equal to the tree height; because concepts is a set,
     * reaching the same concept twice adds it only once.
     */
    private void flatten(Concept c)
    {
        c.setObserver(this);
        this.concepts.add(c);
        for (Concept child : c.getChildren())
        {
            this.flatten(child);
        }
    }
    
    public Concept find(String conceptName)
            throws NoSuchConceptException
    {
        // Linear scan in HashSet order, so when two concepts share a name, which one is returned
        // is unspecified.
        for (Concept c : this.concepts)
        {
            if (c.getConcept().equals(conceptName))
            {
                return c;
            }
        }
        // Reached when nothing matches, including a null name, since equals(null) is false;
        // toString supplies the taxonomy's name.
        throw new NoSuchConceptException("Unable to find concept with name " + conceptName + " in " + this.toString());
    }
    
    /**
     * The leaves are computed only while the cached set is empty. Later calls return that same
     * internal set until changed() clears it, and callers that modify it change the cache.
     */
    public Set<Concept> mostSpecificConcepts()
    {
        // Emptiness doubles as the not-computed marker, so if the scan finds no leaf it runs again
        // on the next call.
        if (this.leaves.isEmpty())
        {
            for (Concept c : this.concepts)
            {
                if (!c.hasChildren())
                {
                    this.leaves.add(c);
                }
            }
        }
        return this.leaves;
    }
    
    public LinkedList<Concept> conceptTrail(Concept concept)
    {
        // push inserts at the front, so the root ends up first. For root A > B > C,
        // conceptTrail(C) yields [C], then [B, C], then [A, B, C].
        LinkedList<Concept> trail = new LinkedList<>();
        trail.push(concept);
        // Follows parent links only, so the concept need not belong to this taxonomy's flat set.
        for (Concept parent = concept.getParent(); parent != null; parent = parent.getParent())
        {
            trail.push(parent);
        }
        return trail;
    }
    
    @Override
    public String toString()
    {
        return this.name;
    }

    @Override
    public Map<String, Object> getFields()
    {
        // Only the name is exposed as a database field; the concepts are not included here.
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", this.name);
        return fields;
    }

    @Override
    public void changed()
    {
        // Both sets are emptied before the walk, so concepts cut from the tree drop out and the
        // next mostSpecificConcepts call recomputes the leaves.
        this.concepts.clear();
        this.leaves.clear();
        this.flatten(this.root);
    }
    
    public BorderPane getEditor()
    {
        // Each call builds a separate editor, and all of them edit the same Concept objects.
        return new TaxonomyEditor();
    }
    
    private class TaxonomyEditor extends BorderPane
    {

        private final TreeView<Concept> conceptsOutlet;
        private final TitledPane noSelection;
        /**
         * Shared by all cells of this editor, because the dragboard only holds a marker string. It
         * is set when a drag starts on a non-root cell and reset on every drop onto a cell.
         */
        private TreeItem<Concept> draggedTreeItem;
        
        public TaxonomyEditor()
        {
            this.getStyleClass().add("transparent");
            this.noSelection = new TitledPane("Concept", new NoSelection("Selecting a concept will display its details here."));
            this.noSelection.setCollapsible(false);
            this.noSelection.setMaxWidth(Double.MAX_VALUE);
            this.noSelection.setMaxHeight(Double.MAX_VALUE);
            this.noSelection.setPrefWidth(400);
            BorderPane conceptsContainer = new BorderPane();
            // The tree is copied from the model once, here. Model changes made outside this editor
            // do not appear in the view.
            this.conceptsOutlet = new TreeView<>(this.buildTree(Taxonomy.this.root));
            this.conceptsOutlet.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            this.conceptsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<Concept>>() {

                @Override
                public void changed(ObservableValue<? extends TreeItem<Concept>> observable, TreeItem<Concept> oldItem, TreeItem<Concept> newItem)
                {
                    // Releases any binding on the previously selected concept's name property
                    // before the detail pane switches.
                    if (oldItem != null && oldItem.getValue() != null)
                    {
                        oldItem.getValue().conceptProperty().unbind();
                    }
                    if (newItem != null)
                    {
                        // A fresh concept editor is requested on every selection change and shown
                        // to the right of the tree.
                        conceptsContainer.setRight(newItem.getValue().getEditor());
                    }
                    else
                    {
                        conceptsContainer.setRight(null);
                    }
                }
            });
            this.conceptsOutlet.setMaxWidth(Double.MAX_VALUE);
            this.conceptsOutlet.setCellFactory(new Callback<TreeView<Concept>, TreeCell<Concept>>() {

                @Override
                public TreeCell<Concept> call(TreeView<Concept> treeView)
                {
                    return new ConceptTreeCell();
                }
            });
            Button addChildButton = new Button("Add child...");
            // Bound to the selection being null, so the handler below normally runs with an item
            // selected.
            addChildButton.disableProperty().bind(this.conceptsOutlet.getSelectionModel().selectedItemProperty().isNull());
            addChildButton.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event)
                {
                    TreeItem<Concept> selected = conceptsOutlet.getSelectionModel().getSelectedItem();
                    if (selected != null && selected.getValue() != null)
                    {
                        Concept newConcept = new Concept();
                        // The new concept is flagged ADDED and linked into both the view and its
                        // parent's model children. Selecting it then opens its editor through the
                        // listener above.
                        newConcept.setState(DatabaseObject.State.ADDED);
                        TreeItem<Concept> newChild = new TreeItem<>(newConcept);
                        selected.getChildren().add(newChild);
                        selected.getValue().addChild(newConcept);
                        conceptsOutlet.getSelectionModel().select(newChild);
                    }
                }
            });
            Button delete = new Button("Delete...");
            delete.disableProperty().bind(this.conceptsOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event)
                {
                    // The button is disabled without a selection. A concept with no parent is the
                    // root, which cannot be deleted.
                    Concept c = conceptsOutlet.getSelectionModel().getSelectedItem().getValue();
                    if (c.getParent() != null)
                    {
                        DialogFactory.createConfirmationDialog("Warning", "Are you sure? Deleting a concept removes all children and cannot be undone!", new DialogFactory.ConfirmationDialogDelegate()
                        {

                            @Override
                            public void confirmationDialogYesCallback()
                            {
                                // The selection is read again when the user confirms, instead of
                                // reusing c from when the button was pressed.
                                TreeItem<Concept> selected = conceptsOutlet.getSelectionModel().getSelectedItem();
                                Concept selectedConcept = selected.getValue();
                                if (selected.getParent() != null)
                                {
                                    // The concept is only marked DELETED and removed from the
                                    // view. It stays in its parent's model children until
                                    // Save deletes it.
                                    selectedConcept.setState(DatabaseObject.State.DELETED);
                                    selected.getParent().getChildren().remove(selected);
                                }
                            }

                            @Override
                            public void confirmationDialogNoCallback()
                            {
                            }
                            
                        }).show();
                    }
                    else
                    {
                        StatusTextManager.fireStatusTextUpdate("Can't delete the root node!");
                    }
                }
            });
            Button save = new Button("Save");
            save.setOnAction(new EventHandler<ActionEvent>() {
                
                @Override
                public void handle(ActionEvent event)
                {
                    try
                    {
                        // The success message is shown only after saveTaxonomy returns. A
                        // SQLException is logged and reported in a dialog, and the model keeps its
                        // current states.
                        OutputDBProxy.sharedInstance().saveTaxonomy(Taxonomy.this);
                        StatusTextManager.fireStatusTextUpdate("Saved taxonomy " + Taxonomy.this.getName() + " to the database!");
                    }
                    catch (SQLException ex)
                    {
                        // The error is logged under TaxonomyManager's logger name, not this
                        // class's.
                        Logger.getLogger(TaxonomyManager.class.getName()).log(Level.SEVERE, null, ex);
                        DialogFactory.createMessageDialog("Warning", "Exception saving taxonomy to the database: " + ex.getMessage()).show();
                    }
                }
            });
            BorderPane bottom = new BorderPane();
            bottom.getStyleClass().add("transparent");
            HBox buttons = new HBox(5);
            // Delete and Add child sit together on the left, with Save alone on the right.
            buttons.getChildren().addAll(new Node[]{delete, addChildButton});
            bottom.setLeft(buttons);
            bottom.setRight(save);
            BorderPane.setMargin(bottom, new Insets(5, 10, 5, 10));
            conceptsContainer.setCenter(this.conceptsOutlet);        
            conceptsContainer.setBottom(bottom);
            TitledPane centerTitle = new TitledPane("Concepts", conceptsContainer);
            centerTitle.setCollapsible(false);
            centerTitle.setMaxWidth(Double.MAX_VALUE);
            centerTitle.setMaxHeight(Double.MAX_VALUE);
            
            this.setCenter(centerTitle);
        }

        private TreeItem<Concept> buildTree(Concept c)
        {
            // A null root yields a null root item, which leaves the TreeView empty.
            if (c == null)
            {
                return null;
            }
            TreeItem<Concept> node = new TreeItem<>(c);
            // Every item starts expanded, so the whole tree is visible when the editor opens.
            node.setExpanded(true);
            for (Concept child: c.getChildren())
            {
                node.getChildren().add(this.buildTree(child));
            }
            return node;
        }
        
        private class ConceptTreeCell extends TreeCell<Concept> implements Serializable
        {

            /**
             * Walks from item up through its parents, counting item itself. For example, dropping
             * A onto its grandchild C visits C, B, then A, finds A and returns true, so the drop
             * is refused and no cycle forms.
             */
            private boolean isWithin(TreeItem<Concept> item, TreeItem<Concept> ancestor)
            {
                for (TreeItem<Concept> p = item; p != null; p = p.getParent())
                {
                    if (p == ancestor)
                    {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void updateItem(Concept item, boolean empty)
            {
                // Cells are reused for different items, so the binding to the previous concept's
                // name is released and its text cleared before the new item is applied.
                this.textProperty().unbind();
                this.setText(null);
                super.updateItem(item, empty);
                if (item != null && !empty)
                {
                    this.textProperty().bind(item.conceptProperty());
                }
                // The drag handlers are set again on each updateItem, and each setter replaces the
                // previous handler, so a cell never holds duplicates.
                this.setOnDragDetected(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event)
                    {
                        // Empty cells have no TreeItem, so a drag started there does nothing.
                        if (getTreeItem() == null)
                        {
                            return;
                        }
                        // The root has no parent and is never dragged; only non-root items start a
                        // MOVE.
                        if (getTreeItem().getValue().getParent() != null)
                        {
                            // The dragboard only carries a marker string; the dragged item itself is kept in draggedTreeItem
                            ClipboardContent content = new ClipboardContent();
                            content.putString("dragging");
                            Dragboard dragboard = conceptsOutlet.startDragAndDrop(TransferMode.MOVE);
                            dragboard.setContent(content);
                            draggedTreeItem = getTreeItem();
                            event.consume();
                        }
                        else
                        {
                            StatusTextManager.fireStatusTextUpdate("Can't drag the root node!");
                        }
                    }
                });
                this.setOnDragOver(new EventHandler<DragEvent>() {
                    
                    @Override
                    public void handle(DragEvent event)
                    {
                        // Any dragboard holding a string is accepted here, even from outside the
                        // tree. Whether the move is valid is checked only on drop.
                        if (event.getDragboard().hasString())
                        {
                            event.acceptTransferModes(TransferMode.MOVE);
                        }
                        event.consume();
                    }
                });
                this.setOnDragEntered(new EventHandler<DragEvent>() {
                    
                    @Override
                    public void handle(DragEvent event)
                    {                    
                        // A grey inner shadow marks the cell under the pointer; the exit handler
                        // removes it.
                        InnerShadow shadow = new InnerShadow();
                        shadow.setOffsetX(1.0);
                        shadow.setColor(Color.web("#666666"));
                        shadow.setOffsetY(1.0);
                        setEffect(shadow);
                    }
                });
                this.setOnDragExited(new EventHandler<DragEvent>() {
                    
                    @Override
                    public void handle(DragEvent event)
                    {
                        setEffect(null);
                    }
                });
                this.setOnDragDropped(new EventHandler<DragEvent>() {
                    
                    @Override
                    public void handle(DragEvent event)
                    {
                        Dragboard db = event.getDragboard();
                        boolean success = false;
                        // A move needs all of these: the marker string, a drag started in this
                        // editor, a non-root dragged item, a non-empty target, a target that is
                        // not already the parent, not the item itself and not inside the dragged
                        // subtree.
                        if (db.hasString() && draggedTreeItem != null && draggedTreeItem.getParent() != null && getTreeItem() != null && draggedTreeItem.getParent() != getTreeItem() && draggedTreeItem != getTreeItem() && !isWithin(getTreeItem(), draggedTreeItem))
                        {
                            // The TreeItem is detached from its old parent and appended under the
                            // target, then the target concept's addChild is called with the
                            // dragged concept.
                            draggedTreeItem.getParent().getChildren().remove(draggedTreeItem);
                            getTreeItem().getChildren().add(draggedTreeItem);
                            getTreeItem().getValue().addChild(draggedTreeItem.getValue());
                            // The moved concept is flagged MODIFIED, not the target.
                            draggedTreeItem.getValue().setState(DatabaseObject.State.MODIFIED);
                            success = true;
                        }
                        // Reset whether or not the move happened, so a rejected drag leaves
                        // nothing behind for a later drop.
                        draggedTreeItem = null;
                        // Tells the drag source whether the transfer was completed.
                        event.setDropCompleted(success);
                        event.consume();
                    }
                });
            }
        }
    }
}
