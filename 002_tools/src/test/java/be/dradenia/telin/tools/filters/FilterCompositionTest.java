/*
 * Checks that deleting a filter from a FilterComposition's editor list also clears the list cell
 * that showed it. Two filters that share one query are added. The editor is then built and laid
 * out on the FX thread, the second item is selected and Delete is fired. Finally the texts of the
 * list cells that remain are collected and compared.
 */
package be.dradenia.telin.tools.filters;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;

import java.util.List;
import java.util.Objects;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filter list of a feed or a configuration record.
 */
public class FilterCompositionTest {

    @Test
    @SuppressWarnings("unchecked")
    public void deletedFilterLeavesNoCellWithItsText() throws Exception {
        Query query = new Query();
        query.setSelect("name");
        query.setFrom("org_unit");
        FilterComposition composition = new FilterComposition();
        composition.getFilters().addAll(new Filter("Title", query, true), new Filter("Description", query, false));
        List<String> texts = FxToolkit.onFx(() -> {
            Parent editor = (Parent) composition.getFilterEditor(null);
            // The Scene gives the editor a size, so that applyCss and layout can create the list
            // cells that are looked up below.
            new Scene(editor, 600, 400);
            editor.applyCss();
            editor.layout();
            ListView<Filter> list = FxNodes.find(editor, ListView.class).get(0);
            list.getSelectionModel().select(1);
            FxNodes.button(editor, "Delete").fire();
            editor.layout();
            // lookupAll also returns empty cells, which have no text, so the nulls are dropped. A
            // cell that still showed the deleted Description filter would appear in this list.
            return list.lookupAll(".list-cell").stream().map(c -> ((ListCell<?>) c).getText()).filter(Objects::nonNull).toList();
        });
        // Only the Title filter remains, and its cell text is built from the field name and the
        // query's string form.
        assertEquals(List.of("Title must contain any " + query), texts);
    }
}
