/*
 * Shows the items of an observable list, supplied by the caller, in a list view with Add and
 * Delete buttons below it. The list is kept by reference, so changes made through add and delete,
 * or by the caller, appear in the view. Delete is enabled only while an item is selected. It
 * builds a confirmation dialog whose Yes callback passes the item selected at that moment to
 * delete.
 */
package be.dradenia.telin.tools.utilities.javafx;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public abstract class MasterDetailViewController<T> extends BorderPane {

    private final ObservableList<T> data;
    private final ListView<T> dataOutlet;

    public MasterDetailViewController(ObservableList<T> items) {

        data = items;
        dataOutlet = new ListView<>(data);

        Button delete;

        (delete = new Button("Delete")).disableProperty().bind(dataOutlet.getSelectionModel().selectedItemProperty().isNull());
        // Both the dialog text and the Yes callback read the current selection, and the button's
        // disable binding ensures that something is selected when this handler runs.
        delete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                DialogFactory.createConfirmationDialog("Warning", "Are you sure you want to delete \"" + dataOutlet.getSelectionModel().getSelectedItem().toString() + "\"?", new DialogFactory.ConfirmationDialogDelegate() {
                    @Override
                    public void confirmationDialogYesCallback() {
                        MasterDetailViewController.this.delete(dataOutlet.getSelectionModel().getSelectedItem());
                    }

                    @Override
                    public void confirmationDialogNoCallback() {
                    }
                });
            }
        });

        Button add;
        (add = new Button("Add")).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        setCenter(dataOutlet);
        setBottom(new HBox(add, delete));
    }
    
    /**
     * Removes the first element equal to the argument; an element that is not in the list leaves
     * the list unchanged.
     */
    public void delete(T delete) { data.remove(delete); }
    public void add(T add) { data.add(add); }
   
}
