/*
 * Builds SQL queries in a modal dialog that has one text field for each clause, from SELECT
 * through LIMIT. Every edit to a field is written into one shared Query model, and the label above
 * the fields re-renders that model. Test tries to build a parameter signature for the model on the
 * output connection. A non-empty signature stores a new Query built from the model, which enables
 * Create, and Create hands that stored query to the delegate and closes the dialog. Save adds a
 * query built from the model to the shared query manager, and picking a saved query in the combo
 * box refills every field.
 */
package be.dradenia.telin.tools.utilities.javafx;

import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.managers.QueryManager;
import be.dradenia.telin.xpath.form.BindedParemeterGenerator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class QueryBuilderFactory {

    /**
     * Shows the dialog before asking for focus, so the focus request happens on a window that is
     * already on screen. show() does not block, so this method returns before the user acts.
     */
    public static void showQueryBuilderDialog(final QueryBuilderDialogDelegate delegate) {
        final QueryBuilderDialog queryBuilderDialog = new QueryBuilderDialog(delegate);
        queryBuilderDialog.show();
        queryBuilderDialog.electFirstResponder();
    }

    private static class QueryBuilderDialog extends Stage {

        /**
         * Kept as a field, unlike the other clause fields, so that electFirstResponder can focus
         * it.
         */
        private final TextField selectOutlet;
        /**
         * Set by a successful Test, cleared by a failed one, and null until then. Create stays
         * disabled while it is null.
         */
        private final ObjectProperty<Query> lastVerifiedProperty = new SimpleObjectProperty<>(null);

        private QueryBuilderDialog(final QueryBuilderDialogDelegate delegate) {
            // A single mutable model shared by all seven field listeners, Test and Save. The
            // preview label starts with the toString() of this newly constructed model.
            final Query model = new Query();
            setTitle("Build a query");

            initModality(Modality.APPLICATION_MODAL);

            // Live preview: each field listener below writes its clause into the model and then
            // resets this label to model.toString().
            final Label q = new Label(model.toString());
            q.setMaxWidth(Double.MAX_VALUE);
            q.setAlignment(Pos.CENTER);
            q.setTextAlignment(TextAlignment.CENTER);
            q.setWrapText(true);

            selectOutlet = new TextField();
            selectOutlet.setMaxWidth(Double.MAX_VALUE);
            // Fires on every text change, whether from typing or from setText by the saved-query
            // combo box, so the model follows the fields.
            selectOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setSelect(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField fromOutlet = new TextField();
            fromOutlet.setMaxWidth(Double.MAX_VALUE);
            fromOutlet.setPrefWidth(900);
            fromOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setFrom(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField whereOutlet = new TextField();
            whereOutlet.setMaxWidth(Double.MAX_VALUE);
            whereOutlet.setPrefWidth(900);
            // The prompt text shows only while the field is empty. WHERE and the clauses after it
            // may stay blank, while Test requires SELECT and FROM.
            whereOutlet.setPromptText("optional");
            whereOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setWhere(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField orderOutlet = new TextField();
            orderOutlet.setMaxWidth(Double.MAX_VALUE);
            orderOutlet.setPrefWidth(900);
            orderOutlet.setPromptText("optional");
            orderOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setOrder(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField groupOutlet = new TextField();
            groupOutlet.setMaxWidth(Double.MAX_VALUE);
            groupOutlet.setPrefWidth(900);
            groupOutlet.setPromptText("optional");
            groupOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setGroup(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField havingOutlet = new TextField();
            havingOutlet.setMaxWidth(Double.MAX_VALUE);
            havingOutlet.setPrefWidth(900);
            havingOutlet.setPromptText("optional");
            havingOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setHaving(newValue);
                    q.setText(model.toString());
                }
            });

            final TextField limitOutlet = new TextField();
            limitOutlet.setMaxWidth(Double.MAX_VALUE);
            limitOutlet.setPrefWidth(900);
            limitOutlet.setPromptText("optional");
            limitOutlet.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                    model.setLimit(newValue);
                    q.setText(model.toString());
                }
            });

            GridPane grid = new GridPane();
            grid.setPadding(new Insets(5));
            grid.setVgap(2);
            grid.setHgap(10);
            grid.setMaxWidth(Double.MAX_VALUE);
            grid.setMaxHeight(Double.MAX_VALUE);
            grid.setPrefWidth(900);

            // Each clause sits on an even row, with its label in column 0 and its field in column
            // 1. Each odd row holds a separator spanning both columns; for example, WHERE is on
            // row 4, with separators on rows 3 and 5.
            grid.add(new Label("SELECT"), 0, 0);
            grid.add(selectOutlet, 1, 0);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 1, 2, 1);
            grid.add(new Label("FROM"), 0, 2);
            grid.add(fromOutlet, 1, 2);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
            grid.add(new Label("WHERE"), 0, 4);
            grid.add(whereOutlet, 1, 4);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 5, 2, 1);
            grid.add(new Label("ORDER BY"), 0, 6);
            grid.add(orderOutlet, 1, 6);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 7, 2, 1);
            grid.add(new Label("GROUP BY"), 0, 8);
            grid.add(groupOutlet, 1, 8);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 9, 2, 1);
            grid.add(new Label("HAVING"), 0, 10);
            grid.add(havingOutlet, 1, 10);
            grid.add(new Separator(Orientation.HORIZONTAL), 0, 11, 2, 1);
            grid.add(new Label("LIMIT"), 0, 12);
            grid.add(limitOutlet, 1, 12);

            // The label column keeps its width, and the field column takes all the extra width
            // when the window grows.
            ColumnConstraints cc1 = new ColumnConstraints();
            cc1.setHgrow(Priority.NEVER);
            ColumnConstraints cc2 = new ColumnConstraints();
            cc2.setHgrow(Priority.ALWAYS);

            grid.getColumnConstraints().addAll(cc1, cc2);

            final Button validate = new Button("Test");
            // Test is disabled while SELECT or FROM is empty; for example, a filled SELECT with a
            // blank FROM keeps the button greyed out.
            validate.disableProperty().bind(
                    Bindings.or(
                            selectOutlet.textProperty().isEqualTo(""),
                            fromOutlet.textProperty().isEqualTo("")));
            validate.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // test query connection
                    try {
                        // Any exception while building the fetcher or the signature counts as a
                        // failed test, and lastVerifiedProperty is cleared.
                        BindedParemeterGenerator bpg = new BindedParemeterGenerator(new QueryComplexObjectFetcher(
                                model,
                                ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION)));
                        Signature signature = bpg.getSignature();
                        
                        // An empty signature neither sets nor clears the property. If an earlier
                        // Test enabled Create, it stays enabled with that earlier query.
                        if(!signature.isEmpty()) {
                            // Stores a new Query built from the model rather than the model
                            // itself, which keeps changing as fields are edited. Later edits do
                            // not reset this value.
                            lastVerifiedProperty.setValue(new Query(model));
                        }
                    } catch (Exception e) {
                        lastVerifiedProperty.setValue(null);
                        // showAndWait blocks this handler until the error alert is dismissed.
                        // Making the dialog its owner ties the alert to this modal window.
                        Alert alert = new Alert(Alert.AlertType.ERROR, "The SQL query is invalid.");
                        alert.initOwner(QueryBuilderDialog.this);
                        alert.showAndWait();
                    }
                }
            });

            final Button create = new Button("Create");
            // Create is enabled only while a verified query is stored, so pressing it hands the
            // delegate a non-null query.
            create.disableProperty().bind(lastVerifiedProperty.isNull());
            create.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    delegate.createdQuery(lastVerifiedProperty.getValue());
                    closeLater();
                }
            });

            final Button cancel = new Button("Cancel");
            cancel.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Only Cancel calls cancelled(); closing the window from its title bar calls
                    // neither delegate method.
                    delegate.cancelled();
                    closeLater();
                }
            });

            HBox buttons = new HBox(5.0);
            // The row reads, left to right: Cancel, a separator, Test, and Create at the right
            // end.
            buttons.getChildren().addAll(cancel, new Separator(Orientation.VERTICAL), validate, create);
            buttons.setMaxWidth(Double.MAX_VALUE);
            buttons.setAlignment(Pos.CENTER_RIGHT);

            // Lists the queries held by the shared QueryManager; choosing one copies each of its
            // clauses into the fields.
            final ComboBox<Query> savedQueriesOutlet = new ComboBox<>(QueryManager.sharedInstance().getQueries());
            savedQueriesOutlet.setMaxWidth(Double.MAX_VALUE);
            savedQueriesOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Query>() {
                @Override
                public void changed(ObservableValue<? extends Query> ov, Query oldValue, Query newValue) {
                    // Setting the texts triggers the field listeners, so the model and the preview
                    // take on the saved query. A null selection, such as after Clear, empties
                    // every field instead.
                    if (newValue != null) {
                        selectOutlet.setText(newValue.getSelect());
                        fromOutlet.setText(newValue.getFrom());
                        whereOutlet.setText(newValue.getWhere());
                        orderOutlet.setText(newValue.getOrder());
                        groupOutlet.setText(newValue.getGroup());
                        havingOutlet.setText(newValue.getHaving());
                        limitOutlet.setText(newValue.getLimit());
                    } else {
                        selectOutlet.clear();
                        fromOutlet.clear();
                        whereOutlet.clear();
                        orderOutlet.clear();
                        groupOutlet.clear();
                        havingOutlet.clear();
                        limitOutlet.clear();
                    }
                }
            });

            Button save;
            save = new Button("Save");
            save.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Saves a copy of the model as it stands, whether or not it has passed Test,
                    // so later edits of the fields leave the saved query as it was.
                    QueryManager.sharedInstance().addQuery(new Query(model), true);
                }
            });

            Button clear;
            clear = new Button("Clear");
            clear.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // If an item was selected, clearing the selection sends null to the combo box
                    // listener. That listener empties every clause field, and through the field
                    // listeners the model too.
                    savedQueriesOutlet.getSelectionModel().clearSelection();
                }
            });

            HBox comboBoxControls = new HBox(5.0);
            comboBoxControls.getChildren().addAll(save, new Separator(Orientation.VERTICAL), clear);

            /*
                The bottom control bar is a BorderPane that contains...
                - The save/clear buttons, the combobox of saved queries and buttons (cancel, validate, create).
                The combobox may be empty.
             */
            BorderPane controls = new BorderPane();

            BorderPane.setMargin(comboBoxControls, new Insets(5.0));
            BorderPane.setMargin(savedQueriesOutlet, new Insets(0.0, 5.0, 0.0, 0.0));

            controls.setRight(buttons);
            controls.setCenter(savedQueriesOutlet);
            controls.setLeft(comboBoxControls);
            controls.getStyleClass().add("transparent");

            /*
                The content is a BorderPane that contains...
                - The query visualization
                - Builder part with all query ingredients
                - Bottom controls part containing all combobox & validate/cancel/save controls.
             */
            BorderPane content = new BorderPane();
            content.setMaxWidth(Double.MAX_VALUE);
            content.setMaxHeight(Double.MAX_VALUE);
            content.getStyleClass().add("home");

            BorderPane.setMargin(q, new Insets(5.0));
            BorderPane.setMargin(controls, new Insets(5.0));

            // The preview label sits on top, the clause grid in the centre and the control bar at
            // the bottom.
            content.setTop(q);
            content.setCenter(grid);
            content.setBottom(controls);

            Scene s = new Scene(content);
            s.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");

            setScene(s);
        }

        /**
         * Called after show() in showQueryBuilderDialog, so the field is in a showing window when
         * it asks for focus.
         */
        private void electFirstResponder() {
            selectOutlet.requestFocus();
        }

        /**
         * Defers close() so the window closes only after the Create or Cancel handler, and its
         * delegate call, have returned.
         */
        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    QueryBuilderDialog.this.close();
                }
            });
        }
    }

    /**
     * createdQuery receives the query stored by the last successful Test, not the current field
     * contents; cancelled receives no data.
     */
    public interface QueryBuilderDialogDelegate {

        public void createdQuery(Query query);

        public void cancelled();
    }
}
