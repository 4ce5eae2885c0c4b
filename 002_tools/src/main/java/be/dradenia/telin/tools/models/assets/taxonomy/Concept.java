/*
 * A concept is one node in a taxonomy tree and is stored as a DatabaseObject. Each node holds a
 * name property, a set of children sorted by name, a back-pointer to its parent and an observable
 * list of labels. Listeners registered at construction mark the object MODIFIED whenever the name
 * or the label list changes, and a rename re-sorts the node within its parent. Recursive helpers
 * walk the subtree to collect nodes, count labels and build dotted paths. Two JavaFX panes work on
 * the same live fields: a read-only viewer and an editor whose text field drives the name.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.utilities.ArrayListObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The ordering is by name and then by creation serial, so two siblings with the same name are both
 * kept in the TreeSet.
 */
public class Concept extends DatabaseObject implements ArrayListObserver<Concept>, Comparable<Concept> {
	/**
	 * This is null for a root; getFullPath and getIndentedPath stop their recursion there.
	 */
	private Concept parent = null;
	private final StringProperty conceptProperty = new SimpleStringProperty();
	/**
	 * Ordered by name; siblings of the same name are kept, in the order they were created. A
	 * renamed child is put back in order by its name listener.
	 */
	private final Set<Concept> children = new TreeSet<Concept>();
	/**
	 * One counter is shared by all instances, and each new concept takes the next value as its
	 * serial.
	 */
	private static final AtomicLong created = new AtomicLong();
	private final long serial = created.incrementAndGet();
	
	private final ObservableList<Label> labels = FXCollections.observableArrayList();
	private ConceptObserver observer;
	
	/**
	 * This is a label built from the concept's own name with "*" as its language. It is rebuilt on
	 * each rename and appended by getLabels, but it is not in labels, so getExportLabels leaves it
	 * out.
	 */
	private Label selfLabel;
	
	public Concept () {
		this("<new>");
	}
	
	public Concept (String concept) {
		super("taxonomy_concept");
		
		this.conceptProperty.setValue(concept);
		this.selfLabel = new Label(concept, "*");

		// The listeners are added after the initial name is set, so building a concept does not
		// mark it MODIFIED.
		this.addListeners();
	}
	
	
	
	// MARK: - Depth walking.
	
	public void addConcepts (HashSet<Concept> concepts) {
		concepts.add(this);
		
		for (Concept concept : this.children) {
			concept.addConcepts(concepts);
		}
	}
	
	/**
	 * The walk is preorder, with children in name order: a root with children "b" and "a" yields
	 * the root, then "a" and its subtree, then "b" and its subtree.
	 */
	public List<Concept> depthWalk () {
		List<Concept> dfw = new ArrayList<Concept> ();
		dfw.add(this);
		for (Concept concept : this.children) { dfw.addAll(concept.depthWalk());	}
		return dfw;
	}
	
	
	
	// MARK: - Observers and listeners.

	private void addListeners () {
		this.labels.addListener(new ListChangeListener<Label>() {
			// Any add, remove or replace in the label list marks the concept MODIFIED.
			public void onChanged(ListChangeListener.Change<? extends Label> change) {  setState(State.MODIFIED); }
		});

		this.conceptProperty.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				setState(State.MODIFIED);
				selfLabel = new Label(newValue, "*");
				// A TreeSet does not re-sort an element whose key changed in place. Copying the
				// siblings out, clearing the set and re-adding them sorts the renamed child again
				// by its new name, so lookups and removals still find it.
				if (parent != null) {
					List<Concept> siblings = new ArrayList<Concept>(parent.children);
					parent.children.clear();
					parent.children.addAll(siblings);
				}
			}
		});
	}

	public StringProperty conceptProperty () {
		return this.conceptProperty;
	}
	
	public ConceptObserver getObserver() {
		return this.observer;
	}

	public void setObserver(ConceptObserver observer) {
		this.observer = observer;
	}
	
	
	
	// MARK: - Accessors.

	public Concept getParent() {
		return parent;
	}

	/**
	 * This sets only the back-pointer and does not add the node to the parent's children; addChild
	 * does both.
	 */
	public void setParent(Concept parent) {
		this.parent = parent;
	}
	
	public void setConcept (String concept) {
		this.conceptProperty.setValue(concept);
	}
	
	public String getConcept () {
		return this.conceptProperty.getValue();
	}
	
	/**
	 * The child needs a non-null name, because inserting it into the TreeSet calls compareTo,
	 * which compares the names.
	 */
	public void addChild (Concept child) {
		this.children.add(child);
		child.setParent(this);
	}
	
	/**
	 * This returns a fresh list of the stored labels plus selfLabel, so its size is always
	 * labels.size() + 1.
	 */
	public List<Label> getLabels () {
		ArrayList<Label> temp = new ArrayList<Label> (this.labels);
		temp.add(this.selfLabel);
		return temp;
	}

	/**
	 * This returns the live list, and edits to it trigger the MODIFIED listener.
	 */
	public List<Label> getExportLabels () {
		return this.labels;
	}
	
	public Set<Concept> getChildren () {
		return this.children;
	}
	
	public boolean hasChildren () {
		return !this.children.isEmpty();
	}

    /**
     * A root "animal" with a child "dog" gives "animal.dog". A null name contributes "" through
     * getValueSafe.
     */
    public String getFullPath () {
		if (this.parent != null) {
			return this.parent.getFullPath().concat(".").concat(this.conceptProperty.getValueSafe());
		} else {
			return this.conceptProperty.getValueSafe();
		}
	}

	/**
	 * This adds one "-" per ancestor: a node two levels below the root gets "--", and the root
	 * gets "".
	 */
	private String getIndentedPath () {
		if (this.parent != null) {
			return this.parent.getIndentedPath().concat("-");
		} else {
			return "";
		}
	}
	
	public String toString() {
		return this.conceptProperty.getValueSafe();
	}



	// MARK: - ArrayListObserver implementation
	
	@Override
	public void added (Concept c) { c.setParent(this); }
	
	@Override
	public void removed (Concept c) { c.setParent(null); }
	
	
	
	// MARK: - Misc

	public int labelCount () {
		int size = this.getLabels().size();
		for (Concept child : this.children) { size += child.labelCount(); }
		return size;
	}

	@Override
	public int compareTo (Concept o) {
		int byName = this.getConcept().compareTo(o.getConcept());
		return byName != 0 ? byName : Long.compare(this.serial, o.serial);
	}

	@Override
	public String getDisplayName() {
		return this.getIndentedPath().concat(" ").concat(this.conceptProperty.getValueSafe());
	}
	
	
	
	// MARK: - ConceptViewer
	
	@Override
	public BorderPane getViewer() {
		return new ConceptViewer();
	}
	
	/**
	 * The name, parent and child entries are a snapshot taken at construction. The ListView shares
	 * the live labels list, so label edits still show.
	 */
	private class ConceptViewer extends BorderPane {
		private ConceptViewer () {
			GridPane grid = new GridPane();
			grid.setPadding(new Insets(5));
			grid.setVgap(5);
			
 			javafx.scene.control.Label l1 = new javafx.scene.control.Label("Name: ");
 			l1.getStyleClass().add("boldlabel");
 			javafx.scene.control.Label l1a = new javafx.scene.control.Label(conceptProperty.getValueSafe());
 			grid.add(l1, 0, 0);
 			grid.add(l1a, 1, 0);
 			grid.add(new Separator(Orientation.HORIZONTAL), 0, 1, 2, 1);
 			
 			// Rows 0 and 1 hold the name and its separator. The optional parent and children
 			// sections each take two rows, so the "Labels" heading lands on row 2, 4 or 6.
 			int row = 2;
 			if (parent != null) {
 				javafx.scene.control.Label l2 = new javafx.scene.control.Label("Parent: ");
 				l2.getStyleClass().add("boldlabel");
 				javafx.scene.control.Label hl1 = new javafx.scene.control.Label(parent.getConcept());
 				grid.add(l2, 0, row);
 				grid.add(hl1, 1, row);
 				row++;
 				
 				grid.add(new Separator(Orientation.HORIZONTAL), 0, row, 2, 1);
 				row++;
 			}
 			
 			if (!children.isEmpty()) {
 				javafx.scene.control.Label l3 = new javafx.scene.control.Label("Children: ");
 				l3.getStyleClass().add("boldlabel");
 				
 				HBox box = new HBox();
 				box.setAlignment(Pos.BASELINE_CENTER);
 				for (Iterator<Concept> it = children.iterator(); it.hasNext(); ) {
 					Concept concept = it.next();
 					javafx.scene.control.Label h = new javafx.scene.control.Label(concept.getConcept().trim());
 					box.getChildren().add(h);
 					
 					// A comma goes only between names, never after the last one.
 					if (it.hasNext()) {
 						box.getChildren().add(new javafx.scene.control.Label(", "));
 					}
 				}
 				
 				grid.add(l3, 0, row);
 				grid.add(box, 1, row);
 				row++;
 				
 				grid.add(new Separator(Orientation.HORIZONTAL), 0, row, 2, 1);
 				row++;
 			}
 			
 			javafx.scene.control.Label ll = new javafx.scene.control.Label("    Labels:");
 			ll.getStyleClass().add("boldlabel");
 			grid.add(ll, 0, row, 2, 1);
 			
 			this.setTop(grid);
 			this.setCenter(new ListView<Label>(Concept.this.labels));
		}
	}
	
	
	
	// MARK: - ConceptEditor
	
	public BorderPane getEditor() {
		return new ConceptEditor();
	}
	
	private class ConceptEditor extends BorderPane {
		public ConceptEditor () {
			this.setPrefWidth(400);
			this.setMaxWidth(400);
			
			// The ListView is backed by the concept's own labels list, so additions and deletions
			// appear at once.
			final ListView<Label> labelsOutlet = new ListView<Label> (labels);
			
			final TextField nameOutlet = new TextField(getConcept());
			nameOutlet.focusedProperty().addListener(new ChangeListener<Boolean> () {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// The existing text is selected when the field gains focus, unless it is
					// empty.
					if (newValue && !nameOutlet.getText().isEmpty()) nameOutlet.selectAll();
				}
			});
			nameOutlet.setOnMouseReleased(new EventHandler<MouseEvent> () {
				@Override public void handle(MouseEvent event) { nameOutlet.selectAll(); }
			});
			nameOutlet.setMaxWidth(Double.MAX_VALUE);
			// Binding makes every keystroke rename the concept, which each time sets MODIFIED,
			// rebuilds selfLabel and re-sorts the node among its siblings.
			conceptProperty.bind(nameOutlet.textProperty());
			
			VBox.setMargin(nameOutlet, new Insets(0, 5, 0, 5));
			
			Button add = new Button("Add...");
			add.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) {
					Label.showCreateDialog (new Label.CreateLabelDelegate () {
						@Override public void createdLabel(Label l) {
							labels.add(l);
							setState(State.MODIFIED);
						}
					});
				}
			});
			
			Button delete = new Button("Delete");
			// Delete stays disabled while no label is selected.
			delete.disableProperty().bind(labelsOutlet.getSelectionModel().selectedItemProperty().isNull());
			delete.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) {
					labels.remove(labelsOutlet.getSelectionModel().getSelectedItem());
					setState(State.MODIFIED);
				}
			});

			HBox buttons = new HBox(5);
			buttons.setMaxWidth(Double.MAX_VALUE);
			buttons.setAlignment(Pos.CENTER);
			buttons.getChildren().addAll(add, new Separator(Orientation.VERTICAL), delete);
			
			BorderPane content = new BorderPane();
			
			TitledPane nameTitle = new TitledPane("Concept name", nameOutlet);
			nameTitle.setCollapsible(false);
			nameTitle.setMaxWidth(Double.MAX_VALUE);

			VBox contentBox = new VBox(5);
			contentBox.getChildren().add(nameTitle);
			contentBox.getChildren().add(new Separator(Orientation.HORIZONTAL));
			
			BorderPane labelsContainer = new BorderPane();
			labelsContainer.setCenter(labelsOutlet);
			labelsContainer.setTop(buttons);
			
			TitledPane labelsTitle = new TitledPane("Concept labels", labelsContainer);
			labelsTitle.setCollapsible(false);
			labelsTitle.setMaxWidth(Double.MAX_VALUE);
			labelsTitle.setMaxHeight(Double.MAX_VALUE);
			
			BorderPane.setMargin(buttons, new Insets(5));
			
			content.setTop(contentBox);
			content.setCenter(labelsTitle);
			
			this.setCenter(content);
		}
	}

}
