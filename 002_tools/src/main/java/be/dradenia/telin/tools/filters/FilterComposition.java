/*
 * Keeps an observable list of filters as a database object and offers an editor node for it. The
 * editor shows the list directly in a ListView, adds filters created through FilterBuilder's
 * dialog and removes the selected one, so every edit changes this composition's list. Hard and
 * soft filters can be read as separate snapshots, split on each filter's hard flag.
 */
package be.dradenia.telin.tools.filters;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class FilterComposition extends DatabaseObject {
    
    private final ObservableList<Filter> filters;
    
    private long id;
    
    
    public FilterComposition() {
        super("filterable");
        filters = FXCollections.observableArrayList();
    }
    
    
    /**
     * Returns a read-only copy made at call time, holding only filters whose hard flag is set. It
     * does not follow later additions, removals or flag changes, so call it again after edits.
     */
    public ObservableList<Filter> getHardFilters() {
        ObservableList<Filter> hf = FXCollections.observableArrayList();
        
        for (Filter filter : filters) {
            if (filter.isHard()) {
                hf.add(filter);
            }
        }
        
        return FXCollections.unmodifiableObservableList(hf);
    }
    
    
    /**
     * Same kind of snapshot as getHardFilters, but with the filters whose hard flag is cleared;
     * together the two lists hold each filter once.
     */
    public ObservableList<Filter> getSoftFilters() {
        ObservableList<Filter> sf = FXCollections.observableArrayList();
        
        for (Filter filter : filters) {
            if (!filter.isHard()) {
                sf.add(filter);
            }
        }
        
        return FXCollections.unmodifiableObservableList(sf);
    }
    
    
    /**
     * Returns the live list itself; changes made through it show up in any open editor's ListView.
     */
    public ObservableList<Filter> getFilters() {
        return filters;
    }
    
    
    public boolean isEmpty() {
        return filters.isEmpty();
    }
    
    
    /**
     * Each call builds a new editor. All editors share this composition's filter list, so several
     * can be open at once and stay in step.
     */
    public Node getFilterEditor(FilterBuilder.CreateFilterDataSource ds) {
        return new FilterEditor(ds);
    }
    
    
    @Override
    public String getDisplayName() {
        return "FilterComposition "+id;
    }
    
    
    /**
     * Inner class, so it acts on the enclosing composition's filters. It passes itself as the
     * dialog delegate, so created filters are appended in createdFilter.
     */
    private class FilterEditor extends BorderPane implements FilterBuilder.CreateFilterDelegate {
        
        public FilterEditor(final FilterBuilder.CreateFilterDataSource ds) {
            super();
            
            setMaxWidth(Double.MAX_VALUE);
            setMaxHeight(Double.MAX_VALUE);
            
            final ListView<Filter> filtersOutlet = new ListView<>(filters);
            filtersOutlet.setCellFactory(new Callback<ListView<Filter>, ListCell<Filter>>() {
                @Override
                public ListCell<Filter> call(ListView<Filter> p) {
                    return new FilterCell<>();
                }
            });
            
            Button add = new Button("Add...");
            add.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    FilterBuilder.showCreateFilterDialog(FilterEditor.this, ds);
                }
            });
            
            Button delete = new Button("Delete");
            // Disabled when no row is selected, so the remove below always gets a selected filter.
            delete.disableProperty().bind(filtersOutlet.getSelectionModel().selectedItemProperty().isNull());
            delete.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // ObservableList.remove drops the first element equal to the selection. Filter
                    // does not override equals, so that element is the selected instance.
                    filters.remove(filtersOutlet.getSelectionModel().getSelectedItem());
                }
            });
            
            HBox buttons = new HBox(5.0);
            buttons.setPadding(new Insets(0, 10, 5, 10));
            buttons.setMaxWidth(Double.MAX_VALUE);
            buttons.setAlignment(Pos.CENTER);
            setAlignment(buttons, Pos.CENTER);
            
            buttons.getChildren().addAll(
                    add,
                    new Separator(Orientation.VERTICAL),
                    delete);
            
            setCenter(filtersOutlet);
            setTop(buttons);
        }
        
        
        @Override
        public void createdFilter(Filter created) {
            filters.add(created);
        }
        
        
        private class FilterCell<T extends Filter> extends ListCell<T> {
            
            @Override
            protected void updateItem(T t, boolean bln) {
                // Cells are reused for other items. The binding to the previous filter is
                // dropped and its text cleared, so an empty cell shows nothing.
                textProperty().unbind();
                setText(null);
                setTooltip(null);
                super.updateItem(t, bln);
                
                // bln is true for empty cells. Only a cell holding a filter binds its text to
                // displayName, so the text follows later edits of that filter. The tooltip is a
                // string taken once here and does not follow them.
                if (!bln && t != null) {
                    textProperty().bind(t.displayName());
                    setTooltip(new Tooltip(t.displayName().getValue()));    
                }
            }
        }
    }
}
