/*
 * Generates crawl URLs by submitting one form with many value combinations. The static parameters
 * hold the form's URL-encoded defaults, and each parameter generator supplies objects whose fields
 * overwrite some of those defaults through its bindings. generateNext builds one URL from the
 * current objects, then advances them like an odometer with the last generator moving fastest. It
 * marks itself finished once every combination has been emitted. Results reach the delegate on the
 * JavaFX Application Thread, and a modal dialog edits the generators and their bindings in place.
 */
package be.dradenia.telin.tools.models.crawler.similarpages;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.models.crawler.formanalysis.Form;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormInput;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGeneratorBinding;
import be.dradenia.telin.tools.models.crawler.formanalysis.QueryFormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.formanalysis.StaticFormParameterGenerator;
import be.dradenia.telin.tools.utilities.javafx.QueryBuilderFactory;
import be.dradenia.telin.xpath.XPathWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class FormPageGenerator extends PageGenerator {

    private final XPathWrapper location;
    private final StaticFormParameterGenerator staticParameters;
    private final ObservableList<FormParameterGenerator> parameterGenerators;
    private final String method, url;
    /**
     * Holds the current object of each generator. It is empty until the first generateNext call,
     * and a generator with no objects is never in it.
     */
    private final Map<FormParameterGenerator, ComplexObject> fetchedObjectsPerParameterGenerator;
    /**
     * Set once advance reports that all combinations are used; the next call then only reports
     * done.
     */
    private boolean finished;

    public FormPageGenerator(String referencePage, XPathWrapper location, String url, String method) {
        super(2, referencePage);
        this.location = location;
        this.parameterGenerators = FXCollections.observableArrayList();
        this.staticParameters = new StaticFormParameterGenerator();
        this.method = method;
        this.url = url;
        this.fetchedObjectsPerParameterGenerator = new HashMap<>();
        this.finished = false;
    }

    @Override
    public ObservableStringValue description() {
        // Returns a binding, so the text follows later changes of the reference.
        return Bindings.concat("Form generator - ", referenceProperty());
    }

    public StaticFormParameterGenerator getStaticParameters() {
        return staticParameters;
    }

    public ObservableList<FormParameterGenerator> getParameterGenerators() {
        return parameterGenerators;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each call builds a new dialog and shows it without waiting for it to close.
     */
    public void showEditor(Form form, FormPageGeneratorEditorDelegate delegate) {
        new FormPageGeneratorEditor(form, delegate).show();
    }

    @Override
    public XPathWrapper location() {
        return location;
    }

    @Override
    public void generateNext(final PageGeneratorDelegate delegate) {
        // Even this path posts through runLater, so the delegate always hears back on the JavaFX
        // Application Thread and never inside this call.
        if (finished) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    delegate.done();
                }
            });
            return;
        }

        // The first call primes the map with each generator's first object. If every generator is
        // empty, the map stays empty and this priming runs again on the next call.
        if (fetchedObjectsPerParameterGenerator.isEmpty()) {
            for (FormParameterGenerator formParameterGenerator : parameterGenerators) {
                ComplexObject first = formParameterGenerator.getBindedGenerator().next();
                if (first != null) {
                    fetchedObjectsPerParameterGenerator.put(formParameterGenerator, first);
                } else {
                    System.err.println("There are no complex objects for " + formParameterGenerator.getName());
                }
            }
        }

        try {
            for (Map.Entry<FormParameterGenerator, ComplexObject> entry : fetchedObjectsPerParameterGenerator.entrySet()) {
                for (FormParameterGeneratorBinding formParameterGeneratorBinding : entry.getKey().getBindings()) {
                    // Only names that already have a default are replaced. Keys are encoded the
                    // same way Form encodes them, so a raw input name "a b" is looked up as "a+b".
                    // The value is the bound field of the current object, turned to text with
                    // toString and also encoded. The defaults map itself is overwritten, so a
                    // value written on an earlier call stays for any binding skipped this time.
                    if (staticParameters.containsKey(URLEncoder.encode(formParameterGeneratorBinding.getSecond().getName(), "UTF-8"))) {
                        staticParameters.put(URLEncoder.encode(formParameterGeneratorBinding.getSecond().getName(), "UTF-8"), URLEncoder.encode(entry.getValue().get(formParameterGeneratorBinding.getFirst()).toString(), "UTF-8"));
                    } else {
                        System.err.println("Didn't override a default parameter...");
                    }
                }
            }

            // Joins the pairs as a query string, with "?" before the first and "&" before the
            // rest. So {q=x, p=2} gives "?q=x&p=2" or "?p=2&q=x", since HashMap order is not
            // fixed. With no parameters the string stays empty and the reference URL is used as
            // is.
            final StringBuilder query = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : staticParameters.entrySet()) {
                if (first) {
                    first = false;
                    query.append("?");
                } else {
                    query.append("&");
                }
                query.append(entry.getKey()).append("=").append(entry.getValue());
            }

            // Advancing happens after the URL is built, so the combination in use is emitted
            // before it is replaced. With no generators, advance(-1) returns false at once: one
            // URL with just the defaults, then done.
            if (!advance(parameterGenerators.size() - 1)) {
                finished = true;
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The URL is the reference page with the query string appended.
                    delegate.generatedPage(getReference().concat(query.toString()));
                }
            });

        } catch (final UnsupportedEncodingException ex) {
            Logger.getLogger(FormPageGenerator.class.getName()).log(Level.SEVERE, null, ex);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    delegate.exception(ex);
                }
            });
        }
    }

    /**
     * Moves to the next combination by treating the generators as digits, with index size-1
     * changing fastest. With two generators, advance(1) either steps generator 1 and returns true,
     * or resets it and calls advance(0). If generator 0 is used up too, it is reset as well and
     * advance(-1) returns false. That ends the run with every generator back at its first object.
     */
    private boolean advance(int index) {
        if (index < 0) {
            return false;
        }
        FormParameterGenerator generator = parameterGenerators.get(index);
        if (generator.getBindedGenerator().hasNext()) {
            // Replaces only this generator's current object; the generators before it keep theirs.
            fetchedObjectsPerParameterGenerator.put(generator, generator.getBindedGenerator().next());
            return true;
        } else {
            // A generator that is used up is reset to its first object, and the carry moves on to
            // the generator before it. A generator with no objects stays out of the map.
            generator.getBindedGenerator().reset();
            ComplexObject first = generator.getBindedGenerator().next();
            if (first != null) {
                fetchedObjectsPerParameterGenerator.put(generator, first);
            }
            return advance(index - 1);
        }
    }

    /**
     * Modal dialog that edits the generator list directly, with no copy, so Cancel does not undo
     * changes already made.
     */
    private class FormPageGeneratorEditor extends Stage {

        private final NoSelection noSelection;
        private final ListView<FormParameterGenerator> generatorsOutlet;

        private FormPageGeneratorEditor(final Form form, final FormPageGeneratorEditorDelegate delegate) {
            super();
            // APPLICATION_MODAL blocks input to the application's other windows while this stage
            // is open.
            this.initModality(Modality.APPLICATION_MODAL);
            this.setTitle("Form generator dialog");

            noSelection = new NoSelection();

            final BorderPane content = new BorderPane();
            content.setMaxWidth(Double.MAX_VALUE);
            content.setMaxHeight(Double.MAX_VALUE);

            BorderPane generatorsContainer = new BorderPane();

            Label generatorsLabel = new Label("Generators:");
            generatorsOutlet = new ListView<>(parameterGenerators);

            generatorsOutlet.setMaxHeight(Double.MAX_VALUE);

            // Swaps the right-hand pane: it shows a freshly built editor for the selected
            // generator, or the placeholder when nothing is selected.
            generatorsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FormParameterGenerator>() {
                @Override
                public void changed(ObservableValue<? extends FormParameterGenerator> observable, FormParameterGenerator oldValue, FormParameterGenerator newValue) {
                    if (newValue != null) {
                        FormParameterGenerator.ParameterGeneratorEditor editor = newValue.getEditor(form);
                        BorderPane.setMargin(editor, new Insets(5));
                        content.setCenter(editor);
                        editor.electFirstResponder();
                    } else {
                        content.setCenter(noSelection);
                    }
                }
            });

            generatorsOutlet.setCellFactory(new Callback<ListView<FormParameterGenerator>, ListCell<FormParameterGenerator>>() {
                @Override
                public ListCell<FormParameterGenerator> call(ListView<FormParameterGenerator> listView) {
                    return new GeneratorCell();
                }
            });

            Button delete = new Button("Delete");
            delete.disableProperty().bind(generatorsOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    parameterGenerators.remove(generatorsOutlet.getSelectionModel().getSelectedItem());
                    // Clearing the selection makes the listener show the placeholder again.
                    generatorsOutlet.getSelectionModel().clearSelection();
                }
            });
            Button query = new Button("Query-based...");
            query.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // A created query becomes a new generator that is added and selected, which
                    // opens its editor through the selection listener. Cancelling changes nothing.
                    QueryBuilderFactory.showQueryBuilderDialog(new QueryBuilderFactory.QueryBuilderDialogDelegate() {
                        @Override
                        public void createdQuery(Query q) {
                            addGenerator(new QueryFormParameterGenerator(q));
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
                }
            });

            HBox buttons = new HBox(5);
            buttons.setMaxWidth(Double.MAX_VALUE);
            buttons.setAlignment(Pos.CENTER);
            buttons.getChildren().addAll(delete, new Separator(Orientation.VERTICAL), query);

            BorderPane.setMargin(generatorsLabel, new Insets(5));
            BorderPane.setMargin(buttons, new Insets(5));
            generatorsContainer.setTop(generatorsLabel);
            generatorsContainer.setCenter(generatorsOutlet);
            generatorsContainer.setBottom(buttons);

            // Shows the form's text inputs, the same ones the generator editors can bind to.
            ListView<FormInput> inputsOutlet = new ListView<>(form.getTextInputs());
            Label inputsLabel = new Label("Inputs:");
            BorderPane inputsContainer = new BorderPane();
            BorderPane.setMargin(inputsLabel, new Insets(5));
            inputsContainer.setTop(inputsLabel);
            inputsContainer.setCenter(inputsOutlet);

            Button cancel = new Button("Cancel");
            cancel.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // The delegate is called before the stage closes, and the close is deferred
                    // with runLater until this handler has returned.
                    delegate.cancelClicked();
                    closeLater();
                }
            });

            Button create = new Button("Save");
            create.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // Passes this page generator itself, with the edits already applied to it.
                    delegate.saveClicked(FormPageGenerator.this);
                    closeLater();
                }
            });

            HBox dialogButtons = new HBox(5);
            dialogButtons.setMaxWidth(Double.MAX_VALUE);
            dialogButtons.getChildren().addAll(cancel, create);

            BorderPane leftContainer = new BorderPane();
            // Inputs fill the centre of the left column and the generators sit below them.
            leftContainer.setBottom(generatorsContainer);
            leftContainer.setCenter(inputsContainer);

            BorderPane.setAlignment(dialogButtons, Pos.CENTER_RIGHT);
            BorderPane.setMargin(dialogButtons, new Insets(5));
            BorderPane.setMargin(leftContainer, new Insets(0, 5, 0, 5));

            content.setLeft(leftContainer);
            content.setCenter(noSelection);
            content.setBottom(dialogButtons);

            Scene scene = new Scene(content, 800, 600);
            // Loaded from the class path as an absolute resource path.
            scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            setScene(scene);

        }

        private void addGenerator(FormParameterGenerator newGenerator) {
            parameterGenerators.add(newGenerator);
            generatorsOutlet.getSelectionModel().select(newGenerator);
        }

        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }

        private class NoSelection extends BorderPane {

            private NoSelection() {
                Label l = new Label("Select a generator to edit.");
                BorderPane.setAlignment(l, Pos.CENTER);
                this.setCenter(l);
            }
        }

        private class GeneratorCell extends ListCell<FormParameterGenerator> {

            @Override
            protected void updateItem(FormParameterGenerator item, boolean empty) {
                // Cells are reused for other items, so the old name binding is dropped first.
                // Otherwise an emptied cell would keep showing the previous generator's name.
                this.textProperty().unbind();
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    this.textProperty().bind(Bindings.concat("Generator: ", item.nameProperty()));
                }
            }

        }

    }

    /**
     * Callback for the editor dialog's Save and Cancel buttons; saveClicked receives the edited
     * page generator.
     */
    public interface FormPageGeneratorEditorDelegate {

        public void saveClicked(FormPageGenerator page);

        public void cancelClicked();
    }

}
