/*
 * Base for sources of form values: each instance has an editable name and a list of bindings that
 * pair one of its asset fields with a text input of a form. Subclasses supply the field names and
 * the bound generator that yields the objects. The inner editor lets a user change the name and
 * the bindings against a given form. The constructor passes a fixed string to the DatabaseObject
 * superclass.
 */
package be.dradenia.telin.tools.models.crawler.formanalysis;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.xpath.form.BindedParemeterGenerator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public abstract class FormParameterGenerator extends DatabaseObject {

    /**
     * Shared with every editor's list view, so adds and deletes in the editor change this list
     * directly.
     */
    private final ObservableList<FormParameterGeneratorBinding> bindings;
    private final StringProperty nameProperty = new SimpleStringProperty();

    public FormParameterGenerator() {
        super("form_parameter_generator");
        bindings = FXCollections.observableArrayList();
    }

    public StringProperty nameProperty() {
        return nameProperty;
    }

    public String getName() {
        return nameProperty.getValue();
    }

    public void setName(String name) {
        nameProperty.setValue(name);
    }

    public ObservableList<FormParameterGeneratorBinding> getBindings() {
        return bindings;
    }

    public abstract BindedParemeterGenerator getBindedGenerator();

    public abstract ObservableList<String> getAssetFields();

    /**
     * Returns a new editor on each call, and each one rebinds the name property to its own text
     * field.
     */
    public ParameterGeneratorEditor getEditor(Form f) {
        return new ParameterGeneratorEditor(f);
    }

    public class ParameterGeneratorEditor extends BorderPane {

        private final TextField nameOutlet;
        private final ListView<FormParameterGeneratorBinding> bindingsOutlet;

        private ParameterGeneratorEditor(Form form) {
            bindingsOutlet = new ListView<>(bindings);
            Label nameLabel = new Label("Name: ");
            // getValueSafe turns a null name into an empty field instead of null.
            nameOutlet = new TextField(nameProperty.getValueSafe());

            // One-way binding: from here on the name follows the field. A bound JavaFX property
            // cannot be set, so setName throws until it is unbound. A later editor binding again
            // replaces this binding.
            nameProperty.bind(nameOutlet.textProperty());

            // The sources offered are the subclass's asset field names.
            ComboBox<String> sourcesOutlet = new ComboBox<>(getAssetFields());
            Label arrow = new Label(" => ");

            // Only text inputs are offered as targets, taken as a snapshot of the form at this
            // moment.
            ComboBox<FormInput> inputsOutlet = new ComboBox<>(form.getTextInputs());

            Button delete = new Button("Delete");
            // Delete is enabled only while a binding is selected.
            delete.disableProperty().bind(bindingsOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    bindings.remove(bindingsOutlet.getSelectionModel().getSelectedItem());
                }
            });
            Button add = new Button("Add");
            // Add needs both a source and an input, and adding the same pair twice stores two
            // separate bindings.
            add.disableProperty().bind(Bindings.or(sourcesOutlet.getSelectionModel().selectedItemProperty().isNull(),
                    inputsOutlet.getSelectionModel().selectedItemProperty().isNull()));
            add.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    bindings.add(new FormParameterGeneratorBinding(sourcesOutlet.getSelectionModel().getSelectedItem(),
                            inputsOutlet.getSelectionModel().getSelectedItem()));
                }
            });

            HBox combos = new HBox(5d);
            combos.setAlignment(Pos.CENTER);
            combos.getChildren().addAll(sourcesOutlet, arrow, inputsOutlet);

            BorderPane controls = new BorderPane();
            BorderPane.setMargin(add, new Insets(0, 5, 0, 5));
            BorderPane.setMargin(delete, new Insets(0, 5, 0, 5));
            BorderPane.setMargin(combos, new Insets(0, 5, 0, 5));
            controls.setLeft(delete);
            controls.setCenter(combos);
            controls.setRight(add);

            VBox top = new VBox(5);
            VBox.setMargin(nameLabel, new Insets(5, 10, 0, 10));
            VBox.setMargin(nameOutlet, new Insets(0, 5, 0, 15));
            top.getChildren().addAll(nameLabel, nameOutlet, new Separator(Orientation.HORIZONTAL), controls);
            BorderPane.setMargin(bindingsOutlet, new Insets(5));
            
            setTop(top);
            setCenter(bindingsOutlet);
        }

        /**
         * FormPageGenerator calls this right after placing the editor into its dialog, so typing
         * starts in the name field.
         */
        public void electFirstResponder() {
            nameOutlet.requestFocus();
        }

    }
}
