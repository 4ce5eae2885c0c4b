/*
 * Builds a Filter through a modal dialog. The caller supplies a data source for the selectable
 * attribute names and a delegate that receives the finished Filter. In the dialog the user picks
 * an attribute, sets a query through the query builder dialog and ticks whether the filter is
 * hard. Every change rebuilds a preview label, and Create stays disabled until both an attribute
 * and a query are set.
 */
package be.dradenia.telin.tools.filters;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.utilities.javafx.QueryBuilderFactory;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class FilterBuilder {
    
    /**
     * show() does not wait for the user, so this returns at once. The delegate is called later,
     * only if Create is pressed, and never on cancel.
     */
    public static void showCreateFilterDialog(CreateFilterDelegate delegate, CreateFilterDataSource dataSource) {
        CreateFilterDialog cfd = new CreateFilterDialog(delegate, dataSource);
        cfd.show();
    }
    
    
    /**
     * Receives the Filter built when the user presses Create; it is called from the Create
     * button's action handler.
     */
    public static interface CreateFilterDelegate {
        public void createdFilter(Filter filter);
    }
    
    
    /**
     * Supplies the attribute names offered in the dialog. The returned list becomes the combo
     * box's items, so later changes to it show up in the open dialog.
     */
    public static interface CreateFilterDataSource {
        public ObservableList<String> getFilterables();
    }
    
    
    /**
     * Holds the dialog's input state: the selected attribute in the combo box, the hard flag in
     * the check box, and the query in queryProperty, which stays null until a query is created.
     */
    private static class CreateFilterDialog extends Stage{
        
        private final ComboBox<String> columnsOutlet;
        private final CheckBox hardSoftOutlet;
        private final ObjectProperty<Query> queryProperty;
        
        private final Label filterText;
        
        
        private CreateFilterDialog(final CreateFilterDelegate delegate, final CreateFilterDataSource dataSource) {
            setTitle("Create a filter.");
            // Application-modal, so other windows of the application take no input while the
            // dialog is open.
            initModality(Modality.APPLICATION_MODAL);
            
            hardSoftOutlet = new CheckBox("This is a hard filter: ");
            queryProperty = new SimpleObjectProperty<>();
            
            filterText = new Label();
            filterText.setMaxWidth(Double.MAX_VALUE);
            filterText.setWrapText(true);
            filterText.setTextAlignment(TextAlignment.CENTER);
            filterText.setAlignment(Pos.CENTER);
            
            columnsOutlet = new ComboBox<>(dataSource.getFilterables());
            columnsOutlet.setMaxWidth(Double.MAX_VALUE);
            
            // A change to the attribute, the hard flag or the query calls buildFilterText, which
            // keeps the preview in step with what Create would build.
            columnsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    buildFilterText();
                }
            });
            
            Label operator = new Label("contains any");
            
            Button queryOutlet = new Button("Set query...");
            queryOutlet.setMaxWidth(Double.MAX_VALUE);
            queryOutlet.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // A fresh query builder dialog opens on each press. A created query replaces
                    // any earlier one, while cancelling keeps the previous query.
                    QueryBuilderFactory.QueryBuilderDialogDelegate queryBuilderDelegate = new QueryBuilderFactory.QueryBuilderDialogDelegate()
                    {
                        @Override
                        public void createdQuery(Query q) {
                            queryProperty.setValue(q);
                            buildFilterText();
                        }
                        
                        
                        @Override
                        public void cancelled() {
                            // do nothing
                        }
                    };
                    
                    QueryBuilderFactory.showQueryBuilderDialog(queryBuilderDelegate);
                }
            });
            
            hardSoftOutlet.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                    buildFilterText();
                }
            });
            
            HBox buttons = new HBox(5.0);
            buttons.setPadding(new Insets(0, 10, 0, 10));
            buttons.setAlignment(Pos.CENTER_RIGHT);
            
            Button create = new Button("Create");
            // Disabled while either the query or the selected attribute is null, so the Filter
            // built on press always has both.
            create.disableProperty().bind(
                    Bindings.or(
                    queryProperty.isNull(),
                    columnsOutlet.getSelectionModel().selectedItemProperty().isNull()));
            
            create.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // The Filter takes the current selection, query and check box state. Once
                    // built, it does not follow later changes in the dialog.
                    delegate.createdFilter(new Filter(columnsOutlet.getSelectionModel().getSelectedItem(), queryProperty.getValue(), hardSoftOutlet.isSelected()));
                    
                    closeLater();
                }
            });
            
            Button cancel = new Button("Cancel");
            cancel.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    closeLater();
                }
            });
            
            buttons.getChildren().addAll(
                    cancel,
                    create);
            
            BorderPane tp = new BorderPane();
            tp.setMaxWidth(Double.MAX_VALUE);
            tp.getStyleClass().add("transparent");
            
            BorderPane.setMargin(columnsOutlet, new Insets(0, 10, 0, 5));
            BorderPane.setMargin(queryOutlet, new Insets(0, 5, 0, 5));
            BorderPane.setMargin(operator, new Insets(0, 5, 0, 5));
            
            tp.setLeft(columnsOutlet);
            tp.setRight(queryOutlet);
            tp.setCenter(operator);
            
            BorderPane ttp = new BorderPane();
            ttp.getStyleClass().add("transparent");
            
            BorderPane.setMargin(hardSoftOutlet, new Insets(0, 5, 0, 10));
            
            ttp.setRight(hardSoftOutlet);
            ttp.setCenter(tp);
            
            BorderPane content = new BorderPane();
            
            BorderPane.setMargin(buttons, new Insets(5));
            BorderPane.setMargin(ttp, new Insets(5));
            BorderPane.setMargin(filterText, new Insets(15));
            BorderPane.setAlignment(filterText, Pos.CENTER);
            
            content.setTop(ttp);
            content.setCenter(filterText);
            content.setBottom(buttons);
            content.getStyleClass().add("home");
            
            // Run once at construction so the label starts as "<invalid filter>", since no
            // attribute or query is set yet.
            buildFilterText();
            
            Scene scene = new Scene(content);
            scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            setScene(scene);
        }
        
        
        /**
         * Uses the same wording as Filter.displayName: e.g. attribute "title", hard unchecked and
         * a query give "title should contain any " followed by the query text. If either the
         * attribute or the query is missing, the label reads "<invalid filter>".
         */
        private void buildFilterText() {
            if (columnsOutlet.getSelectionModel().getSelectedItem() != null && queryProperty.getValue() != null) {
                filterText.setText(columnsOutlet.getSelectionModel().getSelectedItem() + (hardSoftOutlet.isSelected() ? " must " : " should ") + "contain any " + queryProperty.getValue().toString());
            }
            else {
                filterText.setText("<invalid filter>");
            }
        }
        
        
        /**
         * Closing is posted with Platform.runLater, so the stage closes after the current event
         * handler and the delegate call have finished, not inside them.
         */
        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
            
        }
        
    }
    
}
