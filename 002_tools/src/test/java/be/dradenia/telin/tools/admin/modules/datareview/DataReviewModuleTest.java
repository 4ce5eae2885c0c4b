/*
 * Drives each tab of the Data Review module against the configuration and output databases. Each
 * test inserts its own rows, named with the Tst prefix, through the DbRows helpers. It builds the
 * module on the FX thread after the shared managers reload, so those rows are visible. It then
 * clicks controls through FxNodes lookups and checks both the widgets and the stored rows. The
 * AfterEach closes leftover windows and deletes the Tst rows. The RSS test starts a local HTTP
 * server so the embedded browser has real pages to load, and it cleans up its own feed.
 */
package be.dradenia.telin.tools.admin.modules.datareview;

import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.database.relations.RelationManager;
import be.dradenia.telin.tools.database.relations.RelationManagerRepository;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.person.PersonManager;
import be.dradenia.telin.tools.models.assets.rss.RssItemManager;
import be.dradenia.telin.tools.models.datareview.DatabaseObjectReviewer;
import be.dradenia.telin.tools.models.excel.ExcelSheets;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static be.dradenia.telin.tools.DbRows.*;
import static be.dradenia.telin.tools.FxNodes.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Data Review module's tabs against the databases: Relations, Entities, RSS and Review.
 */
public class DataReviewModuleTest {

    /**
     * Connection numbers passed to the DbRows helpers to pick the configuration or the output
     * database.
     */
    private static final int CONFIG = 1;
    private static final int OUTPUT = 2;

    @AfterEach
    public void cleanUp() throws Exception {
        FxToolkit.onFx(() -> { closeAll(); return null; });
        // Relation rows go first because they are found through their persons; once those persons
        // are deleted the subquery would match nothing.
        update(OUTPUT, "delete from person_org_unit where person_id in (select person_id from person where name like 'Tst%')");
        update(OUTPUT, "delete from person where name like 'Tst%'");
        update(OUTPUT, "delete from org_unit where name like 'Tst%'");
    }

    /** The module as Home builds it, after the managers it reads have reloaded this test's rows. */
    private static DataReviewModule module() throws Exception {
        // Managers are singletons that cache rows, so without this reload rows just inserted by
        // SQL would be missing from the combo boxes and lists.
        return FxToolkit.onFx(() -> {
            PersonManager.sharedInstance().reloadData();
            OrgUnitManager.sharedInstance().reloadData();
            for (RelationManager r : RelationManagerRepository.sharedInstance().getRelationManagers().values()) {
                r.reloadData();
            }
            DataReviewModule m = new DataReviewModule();
            // The scene and applyCss give the controls their skins, so nested nodes can be found
            // by type.
            new Scene(m, 1500, 800);
            m.applyCss();
            return m;
        });
    }

    private static Node tab(DataReviewModule module, String title) {
        for (Tab t : ((TabPane) module.getCenter()).getTabs()) {
            if (t.getText().equals(title)) {
                return t.getContent();
            }
        }
        // No tab has that title.
        return null;
    }

    /** The table's rows as shown, each as its "column=cell;" pairs in column name order. */
    private static Set<String> rows(TableView<?> view) throws Exception {
        // Each row becomes a string of its cells sorted by column title, and the rows go into a
        // set, so neither column nor row order matters. For example, the first person's link gives
        // the string in annRow.
        return FxToolkit.onFx(() -> {
            Set<String> rows = new HashSet<>();
            for (int i = 0; i < view.getItems().size(); i++) {
                Set<String> cells = new TreeSet<>();
                for (TableColumn<?, ?> c : view.getColumns()) {
                    cells.add(c.getText() + "=" + c.getCellData(i) + ";");
                }
                rows.add(String.join("", cells));
            }
            return rows;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void relationsFetchAddDeleteAndImport() throws Exception {
        // Two persons and one unit, with only the first person linked; the second person is added
        // through the UI.
        long ann = id(OUTPUT, "insert into person (name, surname, ddcm_needs_review) values ('TstAnn', 'Rel', false) returning person_id");
        long bob = id(OUTPUT, "insert into person (name, surname, ddcm_needs_review) values ('TstBob', 'Rel', false) returning person_id");
        long unit = id(OUTPUT, "insert into org_unit (name, ddcm_needs_review) values ('TstRelUnit', false) returning org_unit_id");
        update(OUTPUT, "insert into person_org_unit (person_id, org_unit_id) values (" + ann + ", " + unit + ")");
        String annRow = "org_unit_id (org_unit)=TstRelUnit;person_id (person)=TstAnn Rel;";
        String bobRow = "org_unit_id (org_unit)=TstRelUnit;person_id (person)=TstBob Rel;";
        String bobSql = "select ddcm_source_type, ddcm_source from person_org_unit where person_id = " + bob;

        Node editor = tab(module(), "Relations");
        TableView<?> view = FxToolkit.onFx(() -> {
            find(editor, ComboBox.class).get(0).getSelectionModel().select("person_org_unit");
            labeled(editor, Button.class, "Fetch").fire();
            return find(editor, TableView.class).get(0);
        });
        // The fetch completes in the background; columns appearing on the table mark that it is
        // done.
        waitFor("the fetch", 20000, () -> !view.getColumns().isEmpty());
        assertTrue(rows(view).contains(annRow), rows(view).toString());

        // Add Bob to the unit, delete him, and add him again: each Add reaches the table.
        for (int round = 0; round < 2; round++) {
            FxToolkit.onFx(() -> {
                List<ComboBox> selectors = find(editor, ComboBox.class);
                // The first combo picks the table, and the rest pick the related objects. Each one
                // selects the object whose key matches the second person for the person table or
                // the unit otherwise.
                for (ComboBox<Object> c : selectors.subList(1, selectors.size())) {
                    for (Object o : c.getItems()) {
                        DatabaseObject d = (DatabaseObject) o;
                        if (d.getPrimaryKey().equals(d.getTable().equals("person") ? bob : unit)) {
                            c.getSelectionModel().select(o);
                        }
                    }
                }
                labeled(editor, Button.class, "Add").fire();
                return null;
            });
            // text returns rows as pipe-joined columns, one per line. In round 1 this proves that
            // a relation can be added again after deletion.
            assertEquals("Manual Insert|Data Review Module\n", text(OUTPUT, bobSql));
            assertTrue(rows(view).contains(bobRow));
            if (round == 0) {
                FxToolkit.onFx(() -> {
                    // Takes the new relation to be the last row.
                    view.getSelectionModel().select(view.getItems().size() - 1);
                    labeled(editor, Button.class, "Delete").fire();
                    // The delete only proceeds after Yes is clicked in the Warning confirmation
                    // window.
                    click(labeled(window("Warning").getScene().getRoot(), Button.class, "Yes"));
                    return null;
                });
                // An empty result means the relation row is gone.
                assertEquals("", text(OUTPUT, bobSql));
                assertFalse(rows(view).contains(bobRow));
            }
        }

        // Import relations from a sheet: a known and a new unit, new persons.
        Stage importer = importRelations(editor, new String[]{"First", "person", "name", "Last", "person", "surname", "Unit", "org_unit", "name"},
                new Object[]{"First", "Last", "Unit"},
                new Object[]{"TstCid", "Rel", "TstRelUnit"},
                new Object[]{"TstDee", "Rel", "TstNewUnit"});
        // A closed importer window signals success; a failed import would leave it open and time
        // out here.
        waitFor("the relation import", 30000, () -> !importer.isShowing());
        // The known unit is reused and TstNewUnit is created; each relation records the Excel
        // Import source type and the file name given to ExcelSheets.choose.
        assertEquals("TstCid|TstRelUnit|Excel Import|tst-relations.xlsx\nTstDee|TstNewUnit|Excel Import|tst-relations.xlsx\n",
                text(OUTPUT, "select p.name, o.name, r.ddcm_source_type, r.ddcm_source from person_org_unit r join person p using (person_id)"
                        + " join org_unit o using (org_unit_id) where p.name in ('TstCid', 'TstDee') order by 1"));

        // A relation that cannot be stored (no unit is bound) fails the import, whose window stays open.
        Stage failing = importRelations(editor, new String[]{"First", "person", "name", "Last", "person", "surname"},
                new Object[]{"First", "Last"}, new Object[]{"TstEve", "Rel"});
        // Polls up to 300 times at 100 ms for TstEve to be stored, showing that the import ran.
        // The extra second gives a window that was going to close time to close.
        for (int i = 0; i < 300 && text(OUTPUT, "select name from person where name = 'TstEve'").isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        assertTrue(FxToolkit.onFx(failing::isShowing));
    }

    /** Opens the relation importer on a sheet of the rows, binds (column, table, field) triples to person_org_unit and imports. */
    @SuppressWarnings("unchecked")
    private static Stage importRelations(Node editor, String[] b, Object[]... sheet) throws Exception {
        return FxToolkit.onFx(() -> {
            // The importer opens as a new window found by its title, and the sheet is then handed
            // to it as if chosen from disk.
            labeled(editor, Button.class, "Import Excel file...").fire();
            Stage s = window("Import relations from Excel");
            Parent screen = s.getScene().getRoot();
            ExcelSheets.choose(s, ExcelSheets.sheet(sheet), "tst-relations.xlsx");
            List<ComboBox> combos = find(screen, ComboBox.class);
            combos.get(0).getSelectionModel().select("person_org_unit");
            // b is read in triples. For example, ("Unit", "org_unit", "name") binds sheet column
            // Unit to org_unit.name through combos 1, 2 and 3. Column items are matched by
            // toString because they are not plain strings.
            for (int i = 0; i < b.length; i += 3) {
                for (Object column : combos.get(1).getItems()) {
                    if (column.toString().equals(b[i])) {
                        combos.get(1).getSelectionModel().select(column);
                    }
                }
                combos.get(2).getSelectionModel().select(b[i + 1]);
                combos.get(3).getSelectionModel().select(b[i + 2]);
                labeled(screen, Button.class, "Add binding").fire();
            }
            labeled(screen, Button.class, "Import").fire();
            return s;
        });
    }

    /** The object list of the entity editor's current table. */
    @SuppressWarnings("unchecked")
    private static ListView<DatabaseObject> objects(BorderPane entities) {
        // Follows the editor's layout: a TitledPane in the center whose BorderPane holds the
        // object list on its left.
        return (ListView<DatabaseObject>) ((BorderPane) ((TitledPane) entities.getCenter()).getContent()).getLeft();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void entitiesListEachTableAndShowAnObjectsFields() throws Exception {
        // Both rows are named TstEntity so cleanup removes them.
        long unit = id(OUTPUT, "insert into org_unit (name, city, ddcm_needs_review) values ('TstEntity', 'TstTown', false) returning org_unit_id");
        long person = id(OUTPUT, "insert into person (name, surname, ddcm_needs_review) values ('TstEntity', 'TstSurname', false) returning person_id");
        DataReviewModule module = module();
        BorderPane editor = (BorderPane) tab(module, "Entities");
        ComboBox<DatabaseObjectManager> managers = FxToolkit.onFx(() -> {
            ((TabPane) module.getCenter()).getSelectionModel().select(1);
            ComboBox<DatabaseObjectManager> c = find(editor, ComboBox.class).get(0);
            // One entry per registered manager. Selecting each must show exactly its unrejected
            // items; the table name labels any failure.
            assertEquals(DatabaseObjectManagerRepository.sharedInstance().getManagers().size(), c.getItems().size());
            for (DatabaseObjectManager m : c.getItems()) {
                c.getSelectionModel().select(m);
                assertEquals(m.getUnrejectedItems(), objects(editor).getItems(), m.getTable());
            }
            return c;
        });
        // Each entry holds a manager, the object's key, a field name and the value its dialog must
        // show.
        Object[][] shown = {{OrgUnitManager.sharedInstance(), unit, "city", "TstTown"}, {PersonManager.sharedInstance(), person, "surname", "TstSurname"}};
        for (Object[] object : shown) {
            FxToolkit.onFx(() -> {
                managers.getSelectionModel().select((DatabaseObjectManager) object[0]);
                ListView<DatabaseObject> list = objects(editor);
                for (DatabaseObject o : list.getItems()) {
                    if (o.getPrimaryKey().equals(object[1])) {
                        list.getSelectionModel().select(o);
                    }
                }
                return null;
            });
            FxToolkit.onFx(() -> {
                // CSS and layout run first so the field rows for the new selection are in place
                // before the search.
                module.applyCss();
                module.layout();
                for (BorderPane field : find(editor, BorderPane.class)) {
                    // A field row is a BorderPane with a "name:" label on its left and a button on
                    // its right that opens a window titled with the field name.
                    if (field.getLeft() instanceof Label && ((Label) field.getLeft()).getText().equals(object[2] + ":")) {
                        ((Button) field.getRight()).fire();
                    }
                }
                return null;
            });
            Stage dialog = FxToolkit.onFx(() -> window((String) object[2]));
            assertNotNull(dialog, object[2].toString());
            assertEquals(object[3], FxToolkit.onFx(() -> find(dialog.getScene().getRoot(), Text.class).get(0).getText()));
        }
    }

    @Test
    public void rssShowsEachPageAndMarksItReviewed() throws Exception {
        // Port 0 picks a free port. Each page's title is its request path, so the test can tell
        // which item the WebView loaded.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>" + exchange.getRequestURI().getPath() + "</title></head><body>item</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            long feed = id(CONFIG, "insert into rss_feed (url, name) values ('" + base + "/tst-feed', 'TstFeed') returning id_rss_feed");
            for (String page : new String[]{"/tst-a.html", "/tst-b.html"}) {
                // Item sources point at the local server, one URL per page.
                update(CONFIG, "insert into rss_feed_item (rss_feed_fk, ddcm_source, ddcm_source_type) values (" + feed + ", '" + base + page + "', 'RSS')");
            }
            // Other sessions' items stay out of this review.
            FxToolkit.onFx(() -> {
                RssItemManager.sharedInstance().reloadData();
                // onFx needs a value, so the removeIf result is returned and ignored.
                return RssItemManager.sharedInstance().getData().removeIf(i -> !Long.valueOf(feed).equals(i.getFeed_pk()));
            });
            Node editor = tab(module(), "RSS");
            WebView web = FxToolkit.onFx(() -> find(editor, WebView.class).get(0));
            Button next = FxToolkit.onFx(() -> labeled(editor, Button.class, "Next"));
            for (String page : new String[]{"/tst-a.html", "/tst-b.html"}) {
                // Next must be enabled and the browser must show this item's page before the test
                // moves on.
                waitFor(page, 20000, () -> !next.isDisabled() && page.equals(web.getEngine().getTitle()));
                FxToolkit.onFx(() -> { next.fire(); return null; });
            }
            // Both items end with ddcm_needs_review false after being shown.
            assertEquals("f\nf\n", text(CONFIG, "select ddcm_needs_review from rss_feed_item where rss_feed_fk = " + feed));
            assertEquals("There are no more RSS items for review!", FxToolkit.onFx(() -> find(editor, Label.class).get(0).getText()));
        } finally {
            server.stop(0);
            update(CONFIG, "delete from rss_feed where name = 'TstFeed'");
            // Reloading drops the filtered list, so later tests see the manager's full data.
            FxToolkit.onFx(() -> { RssItemManager.sharedInstance().reloadData(); return null; });
        }
    }

    @Test
    public void reviewAcceptsAndRejectsWithTheirRelations() throws Exception {
        // No review flag is given, so these units take the column default and show up among the
        // items that need review.
        long one = id(OUTPUT, "insert into org_unit (name) values ('TstRev1') returning org_unit_id");
        long two = id(OUTPUT, "insert into org_unit (name) values ('TstRev2') returning org_unit_id");
        long p = id(OUTPUT, "insert into person (name, surname, ddcm_needs_review) values ('TstRevP', 'Rev', false) returning person_id");
        // The person is linked to both units, so each unit has exactly one linked relation.
        update(OUTPUT, "insert into person_org_unit (person_id, org_unit_id) values (" + p + ", " + one + "), (" + p + ", " + two + ")");
        update(OUTPUT, "insert into person (name, surname) values ('TstRevQ', 'Pending')");
        TabPane review = (TabPane) tab(module(), "Review");
        Set<String> tabs = FxToolkit.onFx(() -> {
            Set<String> reviewers = new HashSet<>();
            for (Tab t : review.getTabs()) {
                if (t.getContent() instanceof DatabaseObjectReviewer) {
                    reviewers.add(t.getText());
                }
            }
            return reviewers;
        });
        // containsAll leaves room for other reviewer tabs.
        assertTrue(tabs.containsAll(Arrays.asList("org_unit", "person")), tabs.toString());

        // The tab's own reviewer holds every pending org unit; this one holds only the test's.
        DatabaseObjectReviewer reviewer = FxToolkit.onFx(() -> {
            ObservableList<DatabaseObject> mine = FXCollections.observableArrayList();
            for (Object o : OrgUnitManager.sharedInstance().getItemsThatNeedReview()) {
                if (((DatabaseObject) o).getDisplayName().startsWith("TstRev")) {
                    mine.add((DatabaseObject) o);
                }
            }
            DatabaseObjectReviewer r = new DatabaseObjectReviewer(mine);
            new Scene(r, 800, 600);
            return r;
        });
        // The first decision applies to TstRev1 and the second to TstRev2, as the stored rows
        // show.
        for (String decision : new String[]{"Accept", "Reject"}) {
            FxToolkit.onFx(() -> {
                reviewer.applyCss();
                TitledPane linked = labeled(reviewer, TitledPane.class, "Linked relations");
                assertEquals(1, ((ListView<?>) linked.getContent()).getItems().size());
                labeled(reviewer, Button.class, decision).fire();
                return null;
            });
            // Lets queued FX work finish before the next decision or the database check.
            FxToolkit.flush();
        }
        // TstRev1 is accepted and TstRev2 rejected, both no longer pending; the second query
        // checks that each unit's relation follows its decision.
        assertEquals("TstRev1|f|f\nTstRev2|f|t\n",
                text(OUTPUT, "select name, ddcm_needs_review, ddcm_is_rejected from org_unit where name like 'TstRev%' order by name"));
        assertEquals("TstRev1|f|f\nTstRev2|f|t\n", text(OUTPUT, "select o.name, r.ddcm_needs_review, r.ddcm_is_rejected from person_org_unit r"
                + " join org_unit o using (org_unit_id) where o.name like 'TstRev%' order by o.name"));
        assertEquals("There are no more items for review!", FxToolkit.onFx(() -> find(reviewer, Label.class).get(0).getText()));
    }
}
