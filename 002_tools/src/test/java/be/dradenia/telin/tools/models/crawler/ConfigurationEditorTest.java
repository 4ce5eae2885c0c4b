/*
 * Drives the configuration editor end to end through its JavaFX controls, against a loopback HTTP
 * server that serves a small list page, a person page and a delayed page. Static setup starts the
 * server on a free port and points the browser.startpage system property at the list page, so
 * every editor opens there. Helpers run UI steps on the FX thread through FxToolkit.onFx, find
 * controls by type and predicate, and fire DOM mouse events through script. Each test creates its
 * own configuration with editorWith, works one area of the editor, and in finally removes its
 * configuration, filterable and query rows through SQL on the config connection. Tests share the
 * ConfigurationManager and QueryManager singletons and the database, and the helpers depend on a
 * fixed order of dialogs and selections.
 */
package be.dradenia.telin.tools.models.crawler;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.gui.sidebar.similarpages.SimilarPagesController;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.ConfigurationTree;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels.AbstractDetailPanel;
import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.managers.QueryManager;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.filters.Filter;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormInput;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGeneratorBinding;
import be.dradenia.telin.tools.models.crawler.formanalysis.QueryFormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.FormPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.SimilarPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.StaticPageGenerator;
import be.dradenia.telin.tools.models.crawler.treeitems.AbstractTreeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static be.dradenia.telin.tools.FxNodes.button;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration editor (Asset Management, Configurations) through its own controls, on pages
 * served from loopback. Each test adds its own configuration and deletes what it stored.
 */
public class ConfigurationEditorTest {

    /**
     * In the list page, document.links[0] is the navigation link and links 1 and 2 are the two
     * person links. The td cells alternate name, mail, so td 0 and 2 are the names and td 1 is the
     * first mail cell. The form holds one text input and one hidden input. The helpers and tests
     * rely on these indexes.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/list.html", "<html><head><title>List</title></head><body>"
            + "<div id=\"nav\"><a href=\"/list.html\">Home</a></div>"
            + "<table><tr><td><a href=\"/p1.html\">Ann Lee</a></td><td>ann@x.org</td></tr>"
            + "<tr><td><a href=\"/p2.html\">Bob Ray</a></td><td>bob@x.org</td></tr></table>"
            + "<form action=\"search\" method=\"get\"><input type=\"text\" name=\"q\" value=\"\">"
            + "<input type=\"hidden\" name=\"lang\" value=\"en\"></form></body></html>",
            "/p1.html", "<html><body><h1>Ann Lee</h1></body></html>");

    /**
     * Shared by all tests: started once in serve and stopped in stop.
     */
    private static HttpServer server;
    /**
     * Origin of the running server, built from the port picked at bind time; every expected URL in
     * the tests is built on it.
     */
    private static String base;

    @BeforeAll
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root handles every request path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The delayed path answers with the person page after 1.5 s, which keeps a load in
            // progress long enough to see the progress bar.
            if (path.equals("/slow.html")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it, and the page is still
                    // served.
                    Thread.currentThread().interrupt();
                }
                path = "/p1.html";
            }
            // Unknown paths, such as the form's search target, still get a 200 reply with a
            // placeholder body.
            String page = PAGES.getOrDefault(path, "<html><body>none</body></html>");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The content length is the UTF-8 byte count, not the character count of the page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange; without it the client would keep waiting for the rest of
            // the response.
            exchange.close();
        });
        server.start();
        // getAddress is read after start, so it carries the real bound port rather than 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any editor is built, because editorWith waits for this exact URL to load.
        System.setProperty("browser.startpage", base + "/list.html");
    }

    @AfterAll
    public static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * A no-result action that may throw checked exceptions, so void UI steps can be handed to fx.
     */
    private interface FxAction {
        void run() throws Exception;
    }

    /**
     * Wraps the void action in the value-returning form that FxToolkit.onFx takes, and returns
     * null as its result.
     */
    private static void fx(FxAction action) throws Exception {
        FxToolkit.onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Returns the first match in the order FxNodes.find yields. A missing control throws an
     * AssertionError naming the type, so the test fails right there instead of going on with null.
     */
    private static <T extends Node> T find(Node root, Class<T> type, Predicate<T> test) {
        return FxNodes.find(root, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    /** Clicks a button as the user does: its action, or its mouse-click handler. */
    private static void press(Button b) {
        // A disabled button fails the test with its own text in the message.
        assertFalse(b.isDisabled(), b.getText() + " is disabled");
        // Both handlers run when both are set; a button with neither handler does nothing.
        if (b.getOnAction() != null) {
            b.fire();
        }
        if (b.getOnMouseClicked() != null) {
            FxNodes.click(b);
        }
    }

    /**
     * Fails when no open stage has this title; callers search the returned scene root.
     */
    private static Parent window(String title) {
        Stage stage = FxNodes.window(title);
        assertNotNull(stage, "no window " + title);
        return stage.getScene().getRoot();
    }

    /**
     * Polls for up to 20000 ms. Matching the location as well as the SUCCEEDED state ties the
     * success to the requested page rather than to an earlier load.
     */
    private static void waitLoaded(BrowserController browser, String url) throws Exception {
        FxNodes.waitFor(url, 20000, () -> browser.getBrowser().getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && url.equals(browser.getBrowser().getEngine().getLocation()));
    }

    @SuppressWarnings("unchecked")
    private static ListView<Configuration> list(Node editor) {
        // The configuration list is told apart by identity with the manager's list, not by its
        // position in the layout.
        return find(editor, ListView.class, l -> l.getItems() == ConfigurationManager.sharedInstance().getConfigurations());
    }

    /** Shows the editor, adds a configuration through Add... and its name dialog, and selects it. */
    private static BorderPane editorWith(String name) throws Exception {
        // Builds and shows the editor in a 1500 by 800 scene on the FX thread, then presses
        // Add..., which opens the name dialog.
        BorderPane editor = FxToolkit.onFx(() -> {
            BorderPane e = ConfigurationManager.sharedInstance().getConfigurationEditor();
            Stage stage = new Stage();
            stage.setScene(new Scene(e, 1500, 800));
            stage.show();
            press(button(e, "Add..."));
            return e;
        });
        // Runs in a separate FX call after the one that pressed Add..., then looks up the dialog
        // by title.
        fx(() -> {
            find(window("Add a configuration"), TextField.class, t -> true).setText(name);
            press(button(window("Add a configuration"), "Add"));
        });
        fx(() -> {
            // Selects by name; if several configurations share the name, each is selected in turn
            // and the last one stays selected.
            for (Configuration c : ConfigurationManager.sharedInstance().getConfigurations()) {
                if (name.equals(c.getName())) {
                    list(editor).getSelectionModel().select(c);
                }
            }
        });
        // Selecting the configuration loads the start page, and the helper returns only once that
        // page has loaded.
        waitLoaded(browser(editor), base + "/list.html");
        return editor;
    }

    private static Configuration selected(Node editor) throws Exception {
        // The result is null when nothing is selected in the list.
        return FxToolkit.onFx(() -> list(editor).getSelectionModel().getSelectedItem());
    }

    private static BrowserController browser(Node editor) throws Exception {
        return FxToolkit.onFx(() -> find(editor, BrowserController.class, b -> true));
    }

    /**
     * Unlike browser, this does not switch to the FX thread, so callers must already run on it;
     * select, name and destination follow the same rule.
     */
    private static ConfigurationTree tree(Node editor) {
        return find(editor, ConfigurationTree.class, t -> true);
    }

    /**
     * Walks the whole tree depth first and compares by identity, so an item is found wherever it
     * sits; each matching node is selected in turn.
     */
    private static void select(ConfigurationTree tree, TreeItem<AbstractTreeItem> node, AbstractTreeItem item) {
        if (node.getValue() == item) {
            tree.getSelectionModel().select(node);
        }
        node.getChildren().forEach(child -> select(tree, child, item));
    }

    /** Fires a DOM mouse event of the given type on the element that the script expression gives. */
    private static void mouse(BrowserController browser, String type, String element) throws Exception {
        // The element argument is a script expression. For example, type contextmenu and
        // document.links[1] give document.links[1].dispatchEvent(new MouseEvent('contextmenu',
        // {...})). bubbles lets listeners on ancestors see the event too.
        fx(() -> browser.getBrowser().getEngine().executeScript(
                element + ".dispatchEvent(new MouseEvent('" + type + "', {bubbles: true, cancelable: true}))"));
    }

    private static String style(BrowserController browser, String element) throws Exception {
        return FxToolkit.onFx(() -> (String) browser.getBrowser().getEngine().executeScript(element + ".getAttribute('style')"));
    }

    /**
     * Produces List.toString output, e.g. two texts give "[first, second]", which the assertions
     * compare as one string.
     */
    private static String text(List<Element> elements) {
        List<String> texts = new ArrayList<>();
        elements.forEach(e -> texts.add(e.getTextContent()));
        return texts.toString();
    }

    /** Fills SELECT and FROM of the open query builder, tests the query and creates it. */
    private static void buildQuery(String select, String from) throws Exception {
        // Takes the first two text fields of the dialog as SELECT and FROM, in that order, and
        // presses Test before Create.
        fx(() -> {
            List<TextField> clauses = FxNodes.find(window("Build a query"), TextField.class);
            clauses.get(0).setText(select);
            clauses.get(1).setText(from);
            press(button(window("Build a query"), "Test"));
            press(button(window("Build a query"), "Create"));
        });
    }

    /** Adds a static, a similar (the two person links) and a form page generator. */
    @SuppressWarnings("unchecked")
    private static void addPageGenerators(Node editor) throws Exception {
        // Static is pressed with nothing selected, and test three expects its reference to be the
        // list page. Similar is then built from the two right-clicked person links, links 1 and 2.
        BrowserController browser = browser(editor);
        SimilarPagesController pages = FxToolkit.onFx(() -> find(editor, SimilarPagesController.class, p -> true));
        fx(() -> press(button(pages, "Static")));
        mouse(browser, "contextmenu", "document.links[1]");
        mouse(browser, "contextmenu", "document.links[2]");
        fx(() -> press(button(pages, "Similar")));
        fx(() -> {
            // The node selection is emptied before Form, so the form generator starts without the
            // links that were just selected.
            browser.getNodeSelection().clear();
            press(button(pages, "Form"));
            ListView<FormInput> inputs = find(window("Form generator dialog"), ListView.class,
                    l -> !l.getItems().isEmpty() && l.getItems().get(0) instanceof FormInput);
            // Only the text input q is offered as a form input; the hidden lang input shows up
            // instead among the static parameters that test three checks.
            assertEquals("[q]", inputs.getItems().toString());
            press(button(window("Form generator dialog"), "Query-based..."));
        });
        // The alias member_name becomes a result column that the parameter generator can use as a
        // source.
        buildQuery("name AS member_name, surname", "person");
        fx(() -> {
            Parent form = window("Form generator dialog");
            Node generator = find(form, FormParameterGenerator.ParameterGeneratorEditor.class, e -> true);
            find(generator, TextField.class, t -> true).setText("people");
            // The source combo is the one that lists the alias column. The other combo takes its
            // first item, which test three expects to be the binding to q.
            ComboBox<String> sources = find(generator, ComboBox.class, c -> c.getItems().contains("member_name"));
            sources.getSelectionModel().select("member_name");
            find(generator, ComboBox.class, c -> c != sources).getSelectionModel().select(0);
            press(button(generator, "Add"));
            press(button(form, "Save"));
        });
    }

    /** Sets the name field of the detail panel of the selected tree item. */
    private static void name(Node editor, String name) {
        // Takes the first text field of the detail panel as the name field.
        find(find(editor, AbstractDetailPanel.class, p -> true), TextField.class, t -> true).setText(name);
    }

    /** Picks table and column in the detail panel's destination editor. */
    @SuppressWarnings("unchecked")
    private static void destination(Node editor, String table, String column) {
        // Expects the table combo as child 0 and the column combo as child 1 of the destination
        // editor.
        SchemaManager.DestinationManager d = find(editor, SchemaManager.DestinationManager.class, m -> true);
        ((ComboBox<String>) d.getChildren().get(0)).getSelectionModel().select(table);
        ((ComboBox<String>) d.getChildren().get(1)).getSelectionModel().select(column);
    }

    /** Right-clicks the elements with the given tag and indexes and presses Train. */
    private static void train(Node editor, String tag, int... indexes) throws Exception {
        // Each index gets its own right-click. A second right-click on the same element removes it
        // from the selection again, so the indexes must be distinct.
        for (int i : indexes) {
            mouse(browser(editor), "contextmenu", "document.getElementsByTagName('" + tag + "')[" + i + "]");
        }
        fx(() -> press(button(find(editor, AbstractDetailPanel.class, p -> true), "Train")));
    }

    /**
     * Adds record person: its key name (person.name) trained on the two name cells, and attribute
     * email (person.surname) trained on Ann's mail cell.
     */
    private static RecordItem addPerson(Node editor) throws Exception {
        // + record leaves the new record selected, so the first name call names it. The record's
        // key item is then selected in the tree so that its name and destination can be set.
        RecordItem record = FxToolkit.onFx(() -> {
            press(button(editor, "+ record"));
            name(editor, "person");
            RecordItem r = (RecordItem) tree(editor).getSelectedItem();
            select(tree(editor), tree(editor).getRoot(), r.getKey());
            name(editor, "name");
            destination(editor, "person", "name");
            return r;
        });
        // td 0 and td 2 are the two name cells, so the key is trained on both rows.
        train(editor, "td", 0, 2);
        fx(() -> {
            press(button(editor, "+ attr"));
            name(editor, "email");
            destination(editor, "person", "surname");
        });
        // Trains the mail attribute on the first mail cell only; test four expects Show all to
        // reach the second one as well.
        train(editor, "td", 1);
        return record;
    }

    /** Adds a hard filter "name must contain any" of a query to the selected record. */
    @SuppressWarnings("unchecked")
    private static void addFilter(Node editor) throws Exception {
        fx(() -> {
            press(button(find(editor, AbstractDetailPanel.class, p -> true), "Add..."));
            // The filter applies to attribute name, and the checkbox makes it hard; test four
            // asserts isHard is true.
            find(window("Create a filter."), ComboBox.class, c -> true).getSelectionModel().select("name");
            find(window("Create a filter."), CheckBox.class, c -> true).setSelected(true);
            press(button(window("Create a filter."), "Set query..."));
        });
        buildQuery("name", "person");
        fx(() -> press(button(window("Create a filter."), "Create")));
    }

    /**
     * Binds the same id to every placeholder, so the two-part UNION in delete gets the
     * configuration id in both halves. It reads the first column as long, and the result set
     * closes with its statement.
     */
    private static List<Long> ids(Connection c, String sql, long id) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++) {
                ps.setLong(i, id);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }
        return ids;
    }

    /**
     * Binds exactly one parameter, whatever its type.
     */
    private static void execute(Connection c, String sql, Object value) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, value);
            ps.execute();
        }
    }

    /** Deletes the configuration and the filterables and queries that its saved rows point to. */
    private static void delete(Configuration cfg) throws Exception {
        // The referenced ids are read first, while the configuration's rows still exist to join
        // through, and those rows are deleted only after the configuration row.
        long id = (long) cfg.getPrimaryKey();
        try (Connection c = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION)) {
            List<Long> filterables = ids(c, "SELECT fk_filterable FROM configuration_record WHERE fk_id_c = ?", id);
            // Collects query ids from two places: the filters on the configuration's records, and
            // the query-based parameter generators of its form page generators.
            List<Long> queries = ids(c, "SELECT query_fk FROM filter JOIN configuration_record ON filterable_fk = fk_filterable"
                    + " WHERE fk_id_c = ? UNION SELECT q.query_fk FROM query_form_parameter_generator q"
                    + " JOIN form_parameter_generator g ON q.form_parameter_generator_fk = g.form_parameter_generator_id"
                    + " JOIN form_page_generator f ON g.form_page_generator_fk = f.form_page_generator_id"
                    + " JOIN page_generator p ON f.page_generator_fk = p.page_generator_id WHERE p.configuration_fk = ?", id);
            execute(c, "DELETE FROM configuration WHERE id_c = ?", id);
            for (long f : filterables) {
                execute(c, "DELETE FROM filterable WHERE filterable_id = ?", f);
            }
            for (long q : queries) {
                execute(c, "DELETE FROM query WHERE query_id = ?", q);
            }
        }
    }

    /**
     * Produces a text dump used to compare the in-memory configuration with the one reloaded from
     * the database. Maps are copied into TreeMaps so that their keys appear in sorted order. Every
     * form parameter generator is cast to the query-based kind, the only kind these tests create.
     */
    private static String describe(Configuration c) {
        StringBuilder sb = new StringBuilder(c.getName() + " runnable=" + c.isRunnable() + "\n");
        for (PageGenerator g : c.getPageGenerators()) {
            sb.append(g.getClass().getSimpleName()).append(' ').append(g.getReference()).append(' ').append(g.location());
            if (g instanceof FormPageGenerator) {
                FormPageGenerator f = (FormPageGenerator) g;
                sb.append(' ').append(f.getMethod()).append(' ').append(f.getUrl()).append(' ').append(new TreeMap<>(f.getStaticParameters()));
                for (FormParameterGenerator p : f.getParameterGenerators()) {
                    sb.append(" [").append(p.getName()).append(' ').append(((QueryFormParameterGenerator) p).getQuery());
                    for (FormParameterGeneratorBinding b : p.getBindings()) {
                        sb.append(' ').append(b.getFirst()).append("->").append(b.getSecond().getName());
                    }
                    sb.append(']');
                }
            }
            sb.append('\n');
        }
        describe(c.getDataStructure(), "", sb);
        return sb.toString();
    }

    /**
     * Recursive, with child records indented two more spaces. The key is listed first except on
     * the configuration root, whose key is left out.
     */
    private static void describe(RecordItem r, String indent, StringBuilder sb) {
        sb.append(indent).append("record ").append(r.getId());
        for (Filter f : r.getFilterComposition().getFilters()) {
            sb.append(" filter ").append(f.getAttribute()).append(' ').append(f.isHard()).append(' ').append(f.getQuery());
        }
        sb.append('\n');
        List<AttributeItem> attributes = new ArrayList<>(r.getAttributes());
        if (!r.isConfiguration()) {
            attributes.add(0, r.getKey());
        }
        for (AttributeItem a : attributes) {
            sb.append(indent).append(a.isKey() ? "  key " : "  attribute ").append(a.getId()).append(' ').append(a.getDestination())
                    .append(' ').append(a.getExtractorType()).append(' ').append(new TreeMap<>(a.getExtractor().databaseFields()))
                    .append(' ').append(a.getLocation()).append(' ').append(a.getAbsoluteLocation()).append(' ').append(a.isExtrapolated()).append('\n');
        }
        for (LinkedItem l : r.getLinks()) {
            sb.append(indent).append("  link ").append(l.getId()).append(' ').append(l.getConfiguration().getName()).append(' ').append(l.getConstraint())
                    .append(' ').append(l.getLocation()).append(' ').append(l.getAbsoluteLocation()).append(' ').append(l.isExtrapolated()).append('\n');
        }
        r.getRecords().forEach(child -> describe(child, indent + "  ", sb));
    }

    /**
     * Checks that adding a configuration stores a row, and that Delete plus confirmation removes
     * it from the list and from the table. The finally still runs delete, so a failed assertion
     * leaves no rows behind.
     */
    @Test
    public void listAddsSelectsAndDeletes() throws Exception {
        BorderPane editor = editorWith("test-job1");
        Configuration cfg = selected(editor);
        try (Connection c = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION)) {
            assertEquals(List.of((long) cfg.getPrimaryKey()), ids(c, "SELECT id_c FROM configuration WHERE id_c = ?", (long) cfg.getPrimaryKey()));
            fx(() -> {
                // The find itself asserts that the name field shows the configuration's name.
                find(editor, TextField.class, t -> "test-job1".equals(t.getText()));
                press(button(editor, "Delete"));
                press(button(window("Warning!"), "Yes"));
            });
            assertFalse(FxToolkit.onFx(() -> ConfigurationManager.sharedInstance().getConfigurations().contains(cfg)));
            assertEquals(List.of(), ids(c, "SELECT id_c FROM configuration WHERE id_c = ?", (long) cfg.getPrimaryKey()));
        } finally {
            delete(cfg);
        }
    }

    @Test
    public void browserNavigatesHighlightsAndSelects() throws Exception {
        BorderPane editor = editorWith("test-job2");
        try {
            BrowserController browser = browser(editor);
            TextField url = FxToolkit.onFx(() -> find(browser, TextField.class, t -> "Enter a URL...".equals(t.getPromptText())));
            fx(() -> {
                // Focuses the window and then the field; focus arrives asynchronously, hence the
                // wait that follows.
                url.getScene().getWindow().requestFocus();
                url.requestFocus();
            });
            FxNodes.waitFor("the URL field's focus", 20000, url::isFocused);
            fx(() -> {
                url.setText(base + "/slow.html");
                // A real click presses the mouse first, which must leave the typed address alone.
                FxNodes.fireMouse(button(browser, "Go!"), MouseEvent.MOUSE_PRESSED);
                FxNodes.fireMouse(button(browser, "Go!"), MouseEvent.MOUSE_RELEASED);
                // The action fires after the press and release events, as it would on a real
                // click.
                press(button(browser, "Go!"));
            });
            ProgressBar progress = FxToolkit.onFx(() -> find(browser, ProgressBar.class, p -> true));
            // The 1.5 s delay keeps the bar visible long enough to see it; after the load it must
            // be hidden again.
            FxNodes.waitFor("the progress bar", 20000, progress::isVisible);
            waitLoaded(browser, base + "/slow.html");
            assertFalse(FxToolkit.onFx(progress::isVisible));
            // With history list then slow, the steps go back to list, forward to slow and back to
            // list, and each one waits for its page.
            for (String[] step : new String[][] {{"<", "/list.html"}, {">", "/slow.html"}, {"<", "/list.html"}}) {
                fx(() -> press(button(browser, step[0])));
                waitLoaded(browser, base + step[1]);
            }

            // td[1] is the first mail cell.
            String cell = "document.getElementsByTagName('td')[1]";
            mouse(browser, "mouseover", cell);
            // Hovering applies one highlight color, and mouseout clears it before the right-click
            // applies the selection color.
            assertTrue(style(browser, cell).contains("#D8D8D8"));
            mouse(browser, "mouseout", cell);
            mouse(browser, "contextmenu", cell);
            assertTrue(style(browser, cell).contains("#FFCC99"));
            assertEquals("[ann@x.org]", FxToolkit.onFx(() -> {
                List<Element> selected = new ArrayList<>();
                browser.getNodeSelection().getSelectedElements().forEach(e -> selected.add(e.getElement()));
                return text(selected);
            }));
            // A second right-click on the same cell deselects it.
            mouse(browser, "contextmenu", cell);
            assertTrue(FxToolkit.onFx(() -> browser.getNodeSelection().getSelectedElements().isEmpty()));
        } finally {
            delete(selected(editor));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void similarPagesStaticSimilarFormAndDelete() throws Exception {
        BorderPane editor = editorWith("test-job3");
        String saved = "name AS saved_name";
        try {
            addPageGenerators(editor);
            SimilarPagesController pages = FxToolkit.onFx(() -> find(editor, SimilarPagesController.class, p -> true));
            List<PageGenerator> generators = FxToolkit.onFx(pages::getPageGeneratorsOutlet);
            // The generator list follows the order of creation: static, similar, form.
            assertEquals(base + "/list.html", ((StaticPageGenerator) generators.get(0)).getReference());
            BrowserController browser = browser(editor);
            assertEquals("[Ann Lee, Bob Ray]", FxToolkit.onFx(() -> text(browser.evaluateOnCurrentDocument(((SimilarPageGenerator) generators.get(1)).location()))));
            FormPageGenerator form = (FormPageGenerator) generators.get(2);
            // The form action search resolves against the server origin. The hidden lang value is
            // kept and q starts empty. descendingMap puts q before lang.
            assertEquals(base + "/search get {q=, lang=en}", form.getUrl() + " " + form.getMethod() + " " + new TreeMap<>(form.getStaticParameters()).descendingMap());
            FormParameterGenerator people = form.getParameterGenerators().get(0);
            assertEquals("people SELECT name AS member_name, surname FROM person member_name->q", people.getName() + " "
                    + ((QueryFormParameterGenerator) people).getQuery() + " " + people.getBindings().get(0).getFirst() + "->" + people.getBindings().get(0).getSecond());

            fx(() -> {
                press(button(pages, "Form"));
                press(button(window("Form generator dialog"), "Query-based..."));
                // Sets only the first text field, the SELECT clause, before saving the query.
                find(window("Build a query"), TextField.class, t -> true).setText(saved);
                press(button(window("Build a query"), "Save"));
                ComboBox<Query> queries = find(window("Build a query"), ComboBox.class, c -> true);
                // The last item is taken as the query just saved. Clear must empty the builder
                // without changing the stored query's select text.
                Query last = queries.getItems().get(queries.getItems().size() - 1);
                queries.getSelectionModel().select(last);
                press(button(window("Build a query"), "Clear"));
                assertEquals(saved, last.getSelect());
                press(button(window("Build a query"), "Cancel"));
                press(button(window("Form generator dialog"), "Cancel"));

                // generators is the controller's live list, so deleting index 0, the static
                // generator, leaves two entries with the similar generator first.
                find(pages, ListView.class, l -> l.getItems() == generators).getSelectionModel().select(0);
                press(button(pages, "Delete"));
            });
            assertEquals(2, generators.size());
            assertTrue(generators.get(0) instanceof SimilarPageGenerator);
        } finally {
            delete(selected(editor));
            try (Connection c = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION)) {
                // The saved query is not tied to the configuration, so delete does not reach it;
                // it is removed by its select text. The column name is quoted because select is an
                // SQL keyword.
                execute(c, "DELETE FROM query WHERE \"select\" = ?", saved);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dataStructureItemsAndDetails() throws Exception {
        BorderPane editor = editorWith("test-job4");
        Configuration cfg = selected(editor);
        try {
            BrowserController browser = browser(editor);
            RecordItem record = addPerson(editor);
            assertEquals("person.name", record.getKey().getDestination().toString());
            assertEquals("[Ann Lee, Bob Ray]", FxToolkit.onFx(() -> text(browser.evaluateElement(record.getKey(), false))));
            AttributeItem email = record.getAttributes().get(0);
            assertEquals("email person.surname", email.getId() + " " + email.getDestination());
            // Show all extends the attribute trained on one mail cell to both mail cells.
            fx(() -> press(button(editor, "Show all")));
            assertEquals("[ann@x.org, bob@x.org]", FxToolkit.onFx(() -> {
                List<Element> shown = new ArrayList<>();
                browser.getNodeSelection().getElements(SelectedElement.Style.ATTRIBUTE).forEach(e -> shown.add(e.getElement()));
                return text(shown);
            }));
            fx(() -> {
                // The extractor combo is the one with exactly six items. After each kind is
                // chosen, the map gives the extractor type code that getExtractorType must return.
                ComboBox<Object> extractors = find(editor, ComboBox.class, c -> c.getItems().size() == 6);
                Map<String, Integer> kinds = Map.of("Hyperlink", 2, "Range of text", 3, "Splitter", 4, "Image source", 5, "Regular Expression", 8);
                for (String kind : List.of("Hyperlink", "Range of text", "Splitter", "Image source", "Regular Expression")) {
                    extractors.getItems().stream().filter(f -> kind.equals(f.toString())).forEach(f -> extractors.getSelectionModel().select(f));
                    assertEquals(kinds.get(kind), email.getExtractorType());
                }
                // Choosing the regular expression kind shows a label whose text starts with this
                // help text.
                find(editor, Labeled.class, l -> l.getText() != null && l.getText().startsWith("Specify the regex pattern"));
            });

            LinkedItem link = FxToolkit.onFx(() -> {
                press(button(editor, "+ link"));
                name(editor, "page");
                // The link targets this same configuration. The constraint field is the panel's
                // text field that does not hold the name, and it gets the pattern p\d.
                find(editor, ComboBox.class, c -> c.getItems() == ConfigurationManager.sharedInstance().getConfigurations()).getSelectionModel().select(cfg);
                find(find(editor, AbstractDetailPanel.class, p -> true), TextField.class, t -> !"page".equals(t.getText())).setText("p\\d");
                // + opens the Add a configuration dialog, which is hidden unused; the new link
                // stays selected in the tree.
                press(button(editor, "+"));
                find(window("Add a configuration"), TextField.class, t -> true).getScene().getWindow().hide();
                return (LinkedItem) tree(editor).getSelectedItem();
            });
            assertEquals(List.of(link), record.getLinks());
            assertEquals("p\\d", link.getConstraint());
            assertSame(cfg, link.getConfiguration());

            // The record is selected again so the filter dialog's Add... applies to it.
            fx(() -> select(tree(editor), tree(editor).getRoot(), record));
            addFilter(editor);
            assertEquals("name true SELECT name FROM person", FxToolkit.onFx(() -> {
                Filter f = record.getFilterComposition().getFilters().get(0);
                return f.getAttribute() + " " + f.isHard() + " " + f.getQuery();
            }));

            fx(() -> {
                select(tree(editor), tree(editor).getRoot(), email);
                press(button(editor, "delete"));
                assertEquals(List.of(), record.getAttributes());
                select(tree(editor), tree(editor).getRoot(), record.getKey());
                press(button(editor, "delete"));
                // A key takes its record along, in the model and in the tree.
                assertEquals(List.of(), ((RecordItem) tree(editor).getRoot().getValue()).getRecords());
                assertEquals(List.of(), tree(editor).getRoot().getChildren());
            });
        } finally {
            delete(cfg);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void saveValidatesStoresAndReverts() throws Exception {
        BorderPane editor = editorWith("test-job5");
        Configuration cfg = selected(editor);
        try {
            addPageGenerators(editor);
            RecordItem record = addPerson(editor);
            fx(() -> {
                ComboBox<Object> extractors = find(editor, ComboBox.class, c -> c.getItems().size() == 6);
                extractors.getItems().stream().filter(f -> "Regular Expression".equals(f.toString())).forEach(f -> extractors.getSelectionModel().select(f));
                // The default pattern field is found by its text and given an unclosed group, so
                // that the first save reports an invalid pattern.
                find(editor, TextField.class, t -> "([.]+)".equals(t.getText())).setText("(\\w+@");
                press(button(editor, "+ link"));
                name(editor, "page");
                find(editor, ComboBox.class, c -> c.getItems() == ConfigurationManager.sharedInstance().getConfigurations()).getSelectionModel().select(cfg);
            });
            // Trains the link on the two person links.
            train(editor, "a", 1, 2);
            fx(() -> select(tree(editor), tree(editor).getRoot(), record));
            addFilter(editor);

            fx(() -> {
                // The phone attribute has no location and no destination, so the first save must
                // show an Error window listing both problems and the bad pattern.
                press(button(editor, "+ attr"));
                name(editor, "phone");
                press(button(editor, "Save..."));
                Text message = find(window("Error"), Text.class, t -> true);
                assertTrue(message.getText().contains("TreeItem \"phone\" has no location.\nTreeItem \"phone\" has no absolute location.\n"
                        + "Attribute \"phone\" has no destination."), message.getText());
                assertTrue(message.getText().contains("Pattern of regular expression extractor is invalid: Unclosed group."), message.getText());
                window("Error").getScene().getWindow().hide();
            });
            // After the failed save, the tree label of the faulty item gains the (!) mark.
            FxNodes.waitFor("the mark (!)", 20000, () -> FxNodes.find(tree(editor), Labeled.class).stream().anyMatch(l -> "Attribute: phone (!)".equals(l.getText())));
            fx(() -> {
                // phone sits at index 1 after email at index 0; deleting it leaves email at index
                // 0 for the next selection.
                select(tree(editor), tree(editor).getRoot(), record.getAttributes().get(1));
                press(button(editor, "delete"));
                select(tree(editor), tree(editor).getRoot(), record.getAttributes().get(0));
                find(editor, TextField.class, t -> "(\\w+@".equals(t.getText())).setText("(\\w+)@");
                find(editor, TextField.class, t -> "test-job5".equals(t.getText())).setText("test-job5-saved");
                find(editor, CheckBox.class, c -> "Is runnable".equals(c.getText())).setSelected(true);
                press(button(editor, "Save..."));
            });
            // The save is done once the Saving configuration... window has closed.
            FxNodes.waitFor("the save", 20000, () -> FxNodes.window("Saving configuration...") == null);
            // A restart loads the queries that saving stored.
            Field queries = QueryManager.class.getDeclaredField("sharedInstance");
            queries.setAccessible(true);
            queries.set(null, null);
            // Compares the in-memory dump with the dump of the configuration fetched by primary
            // key; if none matches, null makes the assertion fail.
            assertEquals(FxToolkit.onFx(() -> describe(cfg)), FxToolkit.onFx(() -> {
                for (Configuration c : ConfigDBProxy.sharedInstance().fetchConfigurations()) {
                    if (c.getPrimaryKey().equals(cfg.getPrimaryKey())) {
                        return describe(c);
                    }
                }
                return null;
            }));
            assertTrue(FxToolkit.onFx(() -> describe(cfg)).startsWith("test-job5-saved runnable=true\nStaticPageGenerator"));
            // The corrected pattern is stored with group 0 and extractor type 8, the regular
            // expression code from test four.
            assertTrue(FxToolkit.onFx(() -> describe(cfg)).contains("attribute email person.surname 8 {extractor_regex_decimal_separator=., extractor_regex_group=0, extractor_regex_pattern=(\\w+)@}"));
            // The list cell shows the new name once the save is done.
            fx(() -> find(list(editor), Labeled.class, l -> "test-job5-saved".equals(l.getText())));

            // Renames the configuration and adds a record under the root; Revert must restore the
            // saved name and the single person record.
            fx(() -> {
                find(editor, TextField.class, t -> "test-job5-saved".equals(t.getText())).setText("changed");
                select(tree(editor), tree(editor).getRoot(), tree(editor).getRoot().getValue());
                press(button(editor, "+ record"));
                press(button(editor, "Revert"));
                find(editor, TextField.class, t -> "test-job5-saved".equals(t.getText()));
                assertEquals(1, tree(editor).getRoot().getChildren().size());
            });
        } finally {
            delete(cfg);
        }
    }
}
