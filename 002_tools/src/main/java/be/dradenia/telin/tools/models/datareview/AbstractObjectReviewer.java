/*
 * Shows a queue of database objects one at a time for a human to accept or reject, together with
 * the relation rows that point at each object, and hands the decision to a subclass to persist.
 * The constructor builds a shared progress strip and calls loadNext, which takes the head of the
 * caller's list and passes it to updateView. updateView uses the schema and relation manager
 * singletons to collect matching relation rows, then rebuilds the center and bottom panes. Each
 * button sets the review flags, calls saveObjectAndRelations, and only on success schedules
 * loadNext for the next object.
 */
package be.dradenia.telin.tools.models.datareview;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.database.relations.RelationManager;
import be.dradenia.telin.tools.database.relations.RelationManagerRepository;
import be.dradenia.telin.tools.database.relations.RelationObject;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * An object reviewer will show the DatabaseObject for review, and handle the draw of the appropriate
 * components.
 *
 * It also extends {@link BorderPane}, so you can use your view directly as the outlet target.
 *
 * @param <T> The object type, which extends {@link DatabaseObject}.
 */
public abstract class AbstractObjectReviewer<T extends DatabaseObject> extends BorderPane {

    /**
     * The caller's list, used as a queue: loadNext removes from its head, so anyone observing the
     * same list sees it shrink as items are shown.
     */
    private final ObservableList<T> items;

    private final NoSelection noSelection;

    private final ProgressBar progressOutlet;

    /**
     * max is fixed at the initial list size; handled counts items already taken from the queue,
     * including the one on screen, so with 4 items the first view shows "1/4" and a bar at 0.25.
     */
    private final IntegerProperty handled, max;

    /**
     * A single instance that each updateView call moves into its freshly built bottom pane.
     */
    private final StackPane progressContainer;

    /** Create a new object reviewer. */
    public AbstractObjectReviewer(ObservableList<T> items) {
        this.items = items;
        noSelection = new NoSelection("There are no more items for review!");
        handled = new SimpleIntegerProperty(0);
        max = new SimpleIntegerProperty(items.size());
        progressOutlet = new ProgressBar();
        // max.doubleValue() is read once here, so the bar divides by a constant rather than
        // tracking max.
        progressOutlet.progressProperty().bind(handled.divide(max.doubleValue()));
        progressOutlet.setMaxWidth(Double.MAX_VALUE);
        progressOutlet.setMaxHeight(Double.MAX_VALUE);
        progressOutlet.setOpacity(0.3d);
        progressContainer = new StackPane();
        Label progressTextOutlet = new Label();
        progressTextOutlet.textProperty().bind(Bindings.concat(handled.asString(), "/", max.asString()));
        progressContainer.getChildren().addAll(progressOutlet, progressTextOutlet);

        // Shows the first item right away, or the empty-queue message if the list starts empty.
        loadNext();
    }

    /**
     * Save the object after it has been reviewed. Implementations of this method
     * could also throw a huge variety of exceptions (database issues, User exceptions, etc).
     *
     * @param object The object under review.
     * @param relations The related relations.
     * @throws Exception An exception occurred while saving the object and relations.
     */
    public abstract void saveObjectAndRelations(T object, Set<RelationObject> relations) throws Exception;

    public void updateView(T current) {
        BorderPane bottom = new BorderPane();

        String table = current.getTable();
        Map<RelationManager, Set<String>> candidates = new HashMap<>();
        // For every relation table, finds the first reference in its schema signature that targets
        // this object's table and keeps that reference's key columns; the break ignores any later
        // references to the same table.
        for (RelationManager relationManager : RelationManagerRepository.sharedInstance().getRelationManagers().values()) {
            Signature relationSignature = SchemaManager.sharedInstance().getRelationSignaturesMap().get(relationManager.getTable());
            List<Reference> references = relationSignature.getReferences();

            for (Reference reference : references) {
                if (reference.getReferenced().getName().equals(table)) {
                    // This relation references our object.
                    candidates.put(relationManager, reference.keySet());
                    break;
                }
            }
        }

        Set<RelationObject> relationObjects = new HashSet<>();
        // Scans every row of each candidate relation and keeps a row if any of its key columns
        // holds this object's primary key, e.g. a row whose person_id is 7 when the object's key
        // is 7; the break and the set stop a row from being added twice.
        for (Map.Entry<RelationManager, Set<String>> foreignKeysToTablePerRelationManager : candidates.entrySet()) {
            for (RelationObject check : foreignKeysToTablePerRelationManager.getKey().getData()) {
                for (String fk : foreignKeysToTablePerRelationManager.getValue()) {
                    if (check.getFields().get(fk).equals(current.getPrimaryKey())) {
                        // Points to current record, add to relation objects!
                        relationObjects.add(check);
                        break;
                    }
                }
            }
        }

        // Prints each matched relation to standard output as a debugging trace.
        System.out.println("All relations:");
        for (RelationObject relationObject : relationObjects) {
            System.out.println(relationObject.toString());
        }

        ListView<RelationObject> relationsOutlet = new ListView<>(FXCollections.observableArrayList(relationObjects));

        Button accept = new Button("Accept");
        accept.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {
                // The flags change in memory before saving, so if the save throws they stay
                // changed while the same object remains on screen.
                current.setRejected(false);
                current.setNeedsReview(false);
                for (RelationObject relationObject : relationObjects) {
                    relationObject.setNeedsReview(false);
                    relationObject.setRejected(false);
                }
                try {
                    saveObjectAndRelations(current, relationObjects);
                    // With three relations the status reads "Accepted <name> and 3 relations.";
                    // with none it ends after the name.
                    StatusTextManager.fireStatusTextUpdate("Accepted " + current.getDisplayName() + (relationObjects.isEmpty() ? "." : (" and " + relationObjects.size() + " relations.")));
                    // Deferred to the FX event queue so the view is replaced after this handler
                    // returns, not while it is still running.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            loadNext();
                        }
                    });
                } catch (Exception ex) {
                    Logger.getLogger(AbstractObjectReviewer.class.getName()).log(Level.SEVERE, null, ex);
                    StatusTextManager.fireStatusTextUpdate("Exception saving this record: " + ex.getMessage());
                }
            }
        });

        Button reject = new Button("Reject");
        reject.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {
                // Rejecting the object also marks every linked relation as rejected.
                current.setRejected(true);
                current.setNeedsReview(false);
                for (RelationObject relationObject : relationObjects) {
                    relationObject.setNeedsReview(false);
                    relationObject.setRejected(true);
                }
                try {
                    saveObjectAndRelations(current, relationObjects);
                    StatusTextManager.fireStatusTextUpdate("Rejected " + current.getDisplayName() + (relationObjects.isEmpty() ? "." : (" and " + relationObjects.size() + " relations.")));
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            loadNext();
                        }
                    });
                } catch (Exception ex) {
                    Logger.getLogger(AbstractObjectReviewer.class.getName()).log(Level.SEVERE, null, ex);
                    StatusTextManager.fireStatusTextUpdate("Exception saving this record: " + ex.getMessage());
                }
            }
        });

        // Reject is placed before Accept, and both are aligned to the right.
        HBox buttons = new HBox(5d);
        buttons.getChildren().addAll(reject, accept);
        buttons.setMaxWidth(Double.MAX_VALUE);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        TitledPane rt = new TitledPane();
        rt.setText("Linked relations");
        rt.setContent(relationsOutlet);
        rt.setCollapsible(false);
        rt.setMaxWidth(Double.MAX_VALUE);
        rt.setMaxHeight(Double.MAX_VALUE);
        // The relations pane is added only when at least one relation points at the object.
        if (!relationObjects.isEmpty()) {
            bottom.setTop(rt);
        }
        bottom.setRight(buttons);
        bottom.setCenter(progressContainer);

        BorderPane.setMargin(buttons, new Insets(5d));

        // Replaces the whole bottom area, discarding the previous object's buttons and their
        // handlers.
        setBottom(bottom);

        ScrollPane fieldScroller = new ScrollPane();
        // The object supplies its own field viewer; fitting to width and height stretches it to
        // fill the scroll pane.
        fieldScroller.setContent(current.getViewer());
        fieldScroller.setMaxWidth(Double.MAX_VALUE);
        fieldScroller.setMaxHeight(Double.MAX_VALUE);
        fieldScroller.getStyleClass().add("transparent");
        fieldScroller.setFitToHeight(true);
        fieldScroller.setFitToWidth(true);
        TitledPane ct = new TitledPane("Object under review", fieldScroller);
        ct.setCollapsible(false);
        ct.setMaxWidth(Double.MAX_VALUE);
        ct.setMaxHeight(Double.MAX_VALUE);
        setCenter(ct);
    }

    /** Load the next item. */
    private void loadNext() {
        // When the queue is empty, the top and bottom areas are cleared and the placeholder is
        // shown; handled is not incremented, so the counter keeps its last value.
        if (items.isEmpty()) {
            setTop(null);
            setCenter(noSelection);
            setBottom(null);
        } else {
            // Takes the head and removes it before showing it, so each item is shown once and is
            // not requeued even if saving it fails.
            T next = items.get(0);
            items.remove(0);
            handled.setValue(handled.getValue() + 1);
            updateView(next);
        }
    }
}
