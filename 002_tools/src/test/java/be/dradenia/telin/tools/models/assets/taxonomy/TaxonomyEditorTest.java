/*
 * Tests the taxonomy editor and TaxonomyManager against the OUTPUT database. The main test builds
 * a concept tree with labels through the editor, saves it, deletes a concept and exports the
 * taxonomy to a temporary directory. It then imports the XML under another name through
 * OutputDBProxy and deletes the original taxonomy. A second test checks that reloadData keeps the
 * same root concept object, and a third that two new unnamed children are both saved. Database
 * state is read back through SQL helpers as row strings, and an AfterEach removes both test
 * taxonomies by name.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.OutputDBProxy;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Asset Management, Taxonomies: a taxonomy is added, its concept tree and labels edited and saved to
 * OUTPUT, exported as XML and imported back.
 */
public class TaxonomyEditorTest {

    private static final String NAME = "test taxonomy";
    private static final String IMPORTED = "test imported";

    /**
     * JUnit creates a fresh directory for each test, which the export writes into.
     */
    @TempDir
    Path dir;

    /**
     * Runs after every test, even a failed one, so no taxonomy named NAME or IMPORTED carries over
     * to the next run.
     */
    @AfterEach
    public void deleteTaxonomies() throws Exception {
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION);
                PreparedStatement ps = db.prepareStatement("delete from taxonomy where name in (?, ?)")) {
            ps.setString(1, NAME);
            ps.setString(2, IMPORTED);
            ps.executeUpdate();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editSaveExportAndImport() throws Exception {
        Node editor = FxToolkit.onFx(() -> {
            Node e = TaxonomyManager.sharedInstance().getTaxonomyEditor();
            new Scene((Parent) e, 1200, 700);
            FxNodes.button(e, "Add...").fire();
            return e;
        });
        FxToolkit.flush();
        FxToolkit.onFx(() -> {
            TextField name = FxNodes.find(FxNodes.window("New taxonomy").getScene().getRoot(), TextField.class).get(0);
            name.setText(NAME);
            // Firing the action on the name field confirms the dialog. The editor then shows the
            // new taxonomy, whose root concept carries its name.
            name.fireEvent(new ActionEvent());
            return null;
        });
        TreeView<Concept> tree = FxToolkit.onFx(() -> FxNodes.find(editor, TreeView.class).get(0));
        assertEquals(NAME, tree.getRoot().getValue().getConcept());

        addChild(editor, tree, tree.getRoot(), "animal");
        addLabel(editor, "dier", "nl");
        // After "animal" is added it is the root's only child, so index 0 is the parent for "dog"
        // and "cat".
        addChild(editor, tree, tree.getRoot().getChildren().get(0), "dog");
        addChild(editor, tree, tree.getRoot().getChildren().get(0), "cat");
        // The root is selected again so that the "life" label attaches to the root concept instead
        // of "cat".
        FxToolkit.onFx(() -> {
            tree.getSelectionModel().select(tree.getRoot());
            return null;
        });
        addLabel(editor, "life", "en");
        save(editor);
        // After a second save, the row checks below show that a repeated save adds no duplicate
        // concepts or labels.
        save(editor);
        // Rows are "parent child *", ordered by child name. The root has a null parent, and each
        // star confirms that the row's root_id is the taxonomy's.
        assertEquals("[" + NAME + " animal *, animal cat *, animal dog *, null " + NAME + " *]", concepts(NAME));
        assertEquals("[animal dier nl, " + NAME + " life en]", labels(NAME));

        FxToolkit.onFx(() -> {
            ((Parent) editor).applyCss();
            ((Parent) editor).layout();
            // The first child of "animal" is "dog", in insertion order. The last Delete... button
            // deletes a concept, while the first one deletes the whole taxonomy.
            tree.getSelectionModel().select(tree.getRoot().getChildren().get(0).getChildren().get(0));
            List<Button> deletes = FxNodes.buttons(editor, "Delete...");
            deletes.get(deletes.size() - 1).fire();
            return null;
        });
        FxToolkit.flush();
        FxToolkit.onFx(() -> {
            FxNodes.click(FxNodes.button(FxNodes.window("Warning").getScene().getRoot(), "Yes"));
            return null;
        });
        save(editor);
        assertEquals("[" + NAME + " animal *, animal cat *, null " + NAME + " *]", concepts(NAME));
        // A cell left empty by the deletion shows no name.
        assertEquals("[null]", FxToolkit.onFx(() -> {
            ((Parent) editor).applyCss();
            ((Parent) editor).layout();
            // Empty cells must have null text. A cell reused after the deletion would otherwise
            // still show "dog".
            return tree.lookupAll(".tree-cell").stream().filter(c -> ((TreeCell<?>) c).isEmpty())
                    .map(c -> ((TreeCell<?>) c).getText()).distinct().toList().toString();
        }));
        ListView<Taxonomy> list = FxToolkit.onFx(() -> FxNodes.find(editor, ListView.class).get(0));
        // Clearing and reselecting the taxonomy rebuilds its editor. The TreeView found afterwards
        // shows the reloaded tree, in which "animal" has one child left.
        Taxonomy taxonomy = FxToolkit.onFx(() -> {
            Taxonomy t = list.getSelectionModel().getSelectedItem();
            list.getSelectionModel().clearSelection();
            list.getSelectionModel().select(t);
            return t;
        });
        TreeView<Concept> reopened = FxToolkit.onFx(() -> FxNodes.find(editor, TreeView.class).get(0));
        assertEquals(1, reopened.getRoot().getChildren().get(0).getChildren().size());

        // Export and Import sit behind native file choosers, so the code behind them is called.
        Method export = TaxonomyManager.class.getDeclaredMethod("exportTaxonomiesToDirectory", File.class);
        // exportTaxonomiesToDirectory is private, so it must be made accessible before invoke.
        export.setAccessible(true);
        export.invoke(TaxonomyManager.sharedInstance(), dir.toFile());
        File file = dir.resolve("taxonomie_" + NAME + ".xml").toFile();
        // The file may still be incomplete when invoke returns. The loop polls for up to 100 × 100
        // ms until the file exists and contains the closing tag of a nested concept.
        for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains("</concept>\n</concept>")); i++) {
            Thread.sleep(100);
        }
        // Replacing the name renames the root concept to IMPORTED, so the import does not collide
        // with the existing taxonomy. The root's labels then show up under IMPORTED.
        String xml = Files.readString(file.toPath()).replace(NAME, IMPORTED);
        assertTrue(xml.contains("<concept name=\"animal\">"), xml);
        Files.writeString(file.toPath(), xml);

        // extractFromNode is declared on the nested TaxonomyEditor class, so it is invoked on the
        // editor node and needs setAccessible.
        Method extract = Class.forName(TaxonomyManager.class.getName() + "$TaxonomyEditor").getDeclaredMethod("extractFromNode", org.w3c.dom.Node.class);
        extract.setAccessible(true);
        Concept root = (Concept) extract.invoke(editor, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        // addTaxonomy creates the taxonomy with its own root. The parsed root's labels and
        // children are moved onto that root before the save.
        Taxonomy imported = OutputDBProxy.sharedInstance().addTaxonomy(root.getConcept());
        imported.getRoot().getExportLabels().addAll(root.getExportLabels());
        imported.getRoot().getChildren().addAll(root.getChildren());
        OutputDBProxy.sharedInstance().saveTaxonomy(imported);
        assertEquals("[" + IMPORTED + " animal *, animal cat *, null " + IMPORTED + " *]", concepts(IMPORTED));
        assertEquals("[animal dier nl, " + IMPORTED + " life en]", labels(IMPORTED));

        FxToolkit.onFx(() -> {
            List<Button> deletes = FxNodes.buttons(editor, "Delete...");
            deletes.get(0).fire();
            return null;
        });
        FxToolkit.flush();
        FxToolkit.onFx(() -> {
            FxNodes.click(FxNodes.button(FxNodes.window("Warning").getScene().getRoot(), "Yes"));
            return null;
        });
        assertFalse(TaxonomyManager.sharedInstance().getTaxonomies().contains(taxonomy));
        // After the taxonomy is deleted, no concept rows remain for NAME.
        assertEquals("[]", concepts(NAME));
    }

    @Test
    public void reloadKeepsTheConceptsOfTheTaxonomies() throws Exception {
        // The taxonomy is created in the database, added to the shared list and reloaded. The
        // lookup must then return the very same root Concept instance, not a new copy.
        Taxonomy taxonomy = OutputDBProxy.sharedInstance().addTaxonomy(NAME);
        TaxonomyManager manager = FxToolkit.onFx(() -> {
            TaxonomyManager m = TaxonomyManager.sharedInstance();
            m.getTaxonomies().add(taxonomy);
            m.reloadData();
            return m;
        });
        try {
            assertSame(taxonomy.getRoot(), manager.getObjectForKey(taxonomy.getRoot().getPrimaryKey()));
        } finally {
            // Removes the taxonomy from the shared manager so later tests do not see it. The
            // AfterEach deletes the row.
            FxToolkit.onFx(() -> manager.getTaxonomies().remove(taxonomy));
        }
    }

    /** Two new children are added before either is named; both are saved, ordered by name. */
    @Test
    @SuppressWarnings("unchecked")
    public void secondNewChildIsSavedToo() throws Exception {
        Taxonomy taxonomy = OutputDBProxy.sharedInstance().addTaxonomy(NAME);
        Node editor = FxToolkit.onFx(() -> {
            Node e = taxonomy.getEditor();
            new Scene((Parent) e, 1200, 700);
            return e;
        });
        TreeView<Concept> tree = FxToolkit.onFx(() -> FxNodes.find(editor, TreeView.class).get(0));
        FxToolkit.onFx(() -> {
            // Both children are added under the root before either is named, which is the case
            // this test covers.
            for (int i = 0; i < 2; i++) {
                tree.getSelectionModel().select(tree.getRoot());
                FxNodes.button(editor, "Add child...").fire();
            }
            return null;
        });
        nameChild(editor, tree, 0, "Hydro");
        nameChild(editor, tree, 1, "Geothermal");
        save(editor);
        assertEquals("[" + NAME + " Geothermal *, " + NAME + " Hydro *, null " + NAME + " *]", concepts(NAME));
        // The in-memory children are ordered by name too, matching the database order.
        assertEquals("[Geothermal, Hydro]", taxonomy.getRoot().getChildren().toString());
    }

    /**
     * Selects the child at the given index and sets its name through the first text field of the
     * editor.
     */
    private static void nameChild(Node editor, TreeView<Concept> tree, int child, String name) throws Exception {
        FxToolkit.onFx(() -> {
            tree.getSelectionModel().select(tree.getRoot().getChildren().get(child));
            FxNodes.find(editor, TextField.class).get(0).setText(name);
            return null;
        });
    }

    /**
     * Relies on Add child... leaving the new child selected, so the first text field names that
     * child.
     */
    private static void addChild(Node editor, TreeView<Concept> tree, TreeItem<Concept> parent, String name) throws Exception {
        FxToolkit.onFx(() -> {
            tree.getSelectionModel().select(parent);
            FxNodes.button(editor, "Add child...").fire();
            FxNodes.find(editor, TextField.class).get(0).setText(name);
            return null;
        });
    }

    /**
     * The last Add... button adds a label. In the dialog, the first field is the label and the
     * second the language, and firing the action on the language field confirms.
     */
    private static void addLabel(Node editor, String label, String lang) throws Exception {
        FxToolkit.onFx(() -> {
            List<Button> adds = FxNodes.buttons(editor, "Add...");
            adds.get(adds.size() - 1).fire();
            return null;
        });
        FxToolkit.flush();
        FxToolkit.onFx(() -> {
            Stage dialog = FxNodes.window("Create label");
            List<TextField> fields = FxNodes.find(dialog.getScene().getRoot(), TextField.class);
            fields.get(0).setText(label);
            fields.get(1).setText(lang);
            fields.get(1).fireEvent(new ActionEvent());
            return null;
        });
        FxToolkit.flush();
    }

    private static void save(Node editor) throws Exception {
        FxToolkit.onFx(() -> {
            FxNodes.button(editor, "Save").fire();
            return null;
        });
    }

    /** Each concept of the taxonomy as "parent concept *", the star standing for the right root_id. */
    private static String concepts(String taxonomy) throws Exception {
        // The left join gives the root a null parent. The case yields null instead of a star when
        // root_id does not point at the taxonomy.
        return rows("select p.concept, c.concept, case when c.root_id = t.taxonomy_id then '*' end from taxonomy t "
                + "join taxonomy_concept c on c.root_id = t.taxonomy_id left join taxonomy_concept p on p.taxonomy_concept_id = c.parent_id "
                + "where t.name = ? order by 2", taxonomy);
    }

    private static String labels(String taxonomy) throws Exception {
        return rows("select c.concept, l.label, l.lang from taxonomy t join taxonomy_concept c on c.root_id = t.taxonomy_id "
                + "join taxonomy_label l on l.fk_taxonomy_concept = c.taxonomy_concept_id where t.name = ? order by 1, 2", taxonomy);
    }

    /**
     * Runs a query with one text parameter and joins the first three columns of each row with
     * spaces, so nulls appear as "null".
     */
    private static String rows(String sql, String taxonomy) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION);
                PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, taxonomy);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                }
            }
        }
        return rows.toString();
    }
}
