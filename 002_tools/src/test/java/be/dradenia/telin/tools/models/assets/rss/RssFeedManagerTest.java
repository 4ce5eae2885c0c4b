/*
 * Drives the RSS feed editor against a loopback HTTP server that serves a fixed feed, and checks
 * the CONFIG database after each step. A feed is added and tested through the Add dialog, then
 * saved with two filters. Re-adding the same URL must raise the duplicate error. A variant without
 * a channel description must pass the test. A Title filter built with the query builder is saved,
 * and the feed is deleted through the Warning dialog. The finally block removes the feed row, the
 * unreferenced filterables numbered since the start and every query id collected along the way.
 */
package be.dradenia.telin.tools.models.assets.rss;

import be.dradenia.telin.tools.DbRows;
import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.ConnectionManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Asset Management, RSS: a feed served on loopback is tested, named and saved with its default
 * filters, a second copy of its URL is refused, a feed without a channel description passes the
 * test, a filter built with the query builder is saved, and the feed is deleted.
 */
public class RssFeedManagerTest {

    /**
     * The channel title becomes the feed's suggested name and the description is stored with the
     * row, as the feedRow assertion checks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>loopback news</title><description>Local test feed</description>"
            + "<item><title>One</title><description>first</description></item></channel></rss>";

    @Test
    @SuppressWarnings("unchecked")
    public void addTestSaveFilterAndDelete() throws Exception {
        // Port 0 lets the system pick a free port on loopback, and the port is read back to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // bare.xml is the same feed without a channel description.
            String feed = exchange.getRequestURI().getPath().equals("/bare.xml") ? FEED.replace("<description>Local test feed</description>", "") : FEED;
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the declared Content-Length matches the bytes
            // written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        List<Long> queries = new ArrayList<>();
        // Records the next filterable id before anything is created, so cleanup can cover every
        // filterable made during the test, including the one made for the refused duplicate.
        long firstFilterable = next("filterable_filterable_id_seq");
        Long filterable = null;
        try {
            Node editor = FxToolkit.onFx(() -> {
                Node e = RssFeedManager.sharedInstance().getRssFeedsEditor();
                new Scene((Parent) e, 1200, 700);
                return e;
            });
            Stage dialog = addFeed(editor, url);
            // The second text field holds the name, which is filled from the channel title.
            assertEquals("Found valid RSS feed!", FxToolkit.onFx(() -> FxNodes.find(dialog.getScene().getRoot(), Label.class).get(0).getText()));
            assertEquals("loopback news", FxToolkit.onFx(() -> FxNodes.find(dialog.getScene().getRoot(), TextField.class).get(1).getText()));
            FxToolkit.onFx(() -> {
                FxNodes.button(dialog.getScene().getRoot(), "Save").fire();
                return null;
            });
            RssFeed feed = FxToolkit.onFx(() -> RssFeedManager.sharedInstance().getRssFeeds().filtered(f -> url.equals(f.getUrl())).get(0));
            // The composition's primary key is the filterable id that the rss_feed row stores as
            // fk_filterable.
            filterable = (Long) feed.getFilterComposition().getPrimaryKey();
            queries.addAll(filterQueries(filterable));
            assertEquals("loopback news|Local test feed|" + filterable, feedRow(url));
            // The saved feed has two filter rows, each with its own query. Their ids are kept so
            // the queries can be deleted.
            assertEquals(2, queries.size());

            // The same URL again: saving must be refused with an Error window instead of a second
            // row.
            Stage duplicate = addFeed(editor, url);
            FxToolkit.onFx(() -> {
                FxNodes.button(duplicate.getScene().getRoot(), "Save").fire();
                return null;
            });
            FxToolkit.flush();
            assertEquals("Feed is already in the database.", FxToolkit.onFx(() -> FxNodes.find(FxNodes.window("Error").getScene().getRoot(), Text.class).get(0).getText()));
            // Closing every window ensures the next window lookups find the new dialogs rather
            // than leftovers.
            FxToolkit.onFx(() -> { FxNodes.closeAll(); return null; });

            // A channel without a description is a valid feed too, ready to be saved.
            Stage bare = addFeed(editor, url.replace("feed.xml", "bare.xml"));
            assertEquals("Found valid RSS feed!", FxToolkit.onFx(() -> FxNodes.find(bare.getScene().getRoot(), Label.class).get(0).getText()));
            assertFalse(FxToolkit.onFx(() -> FxNodes.button(bare.getScene().getRoot(), "Save").isDisabled()));
            FxToolkit.onFx(() -> { FxNodes.closeAll(); return null; });

            ListView<RssFeed> list = FxToolkit.onFx(() -> FxNodes.find(editor, ListView.class).get(0));
            FxToolkit.onFx(() -> {
                list.getSelectionModel().select(feed);
                // The last Add... button belongs to the filter list of the selected feed. addFeed
                // uses the first one, which adds a feed.
                List<Button> adds = FxNodes.buttons(editor, "Add...");
                adds.get(adds.size() - 1).fire();
                return null;
            });
            FxToolkit.flush();
            Stage filterDialog = FxToolkit.onFx(() -> FxNodes.window("Create a filter."));
            FxToolkit.onFx(() -> {
                FxNodes.find(filterDialog.getScene().getRoot(), ComboBox.class).get(0).getSelectionModel().select("Title");
                FxNodes.button(filterDialog.getScene().getRoot(), "Set query...").fire();
                return null;
            });
            FxToolkit.flush();
            FxToolkit.onFx(() -> {
                // In the query builder, the first field is the select part and the second is the
                // from part. Test runs before Create.
                Parent builder = FxNodes.window("Build a query").getScene().getRoot();
                FxNodes.find(builder, TextField.class).get(0).setText("name");
                FxNodes.find(builder, TextField.class).get(1).setText("org_unit");
                FxNodes.button(builder, "Test").fire();
                FxNodes.button(builder, "Create").fire();
                return null;
            });
            FxToolkit.onFx(() -> {
                FxNodes.button(filterDialog.getScene().getRoot(), "Create").fire();
                FxNodes.button(editor, "Save").fire();
                return null;
            });
            // Saving rewrites the feed's filter rows with new query ids. The old and new ids are
            // both collected for cleanup, and there must now be three rows.
            List<Long> rewritten = filterQueries(filterable);
            queries.addAll(rewritten);
            assertEquals(3, rewritten.size());
            // The rows are ordered by query id. The boolean is the "isHard" column: the two
            // Description filters come first, then the new Title filter, which is not hard.
            assertEquals("[Description true, Description false, Title false]", filters(filterable));

            FxToolkit.onFx(() -> {
                FxNodes.button(editor, "Delete...").fire();
                return null;
            });
            FxToolkit.flush();
            FxToolkit.onFx(() -> {
                // The Yes button is clicked rather than fired. Once the delete is confirmed, both
                // the database row and the manager's list entry must be gone.
                FxNodes.click(FxNodes.button(FxNodes.window("Warning").getScene().getRoot(), "Yes"));
                return null;
            });
            assertNull(feedRow(url));
            assertFalse(RssFeedManager.sharedInstance().getRssFeeds().contains(feed));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
            try (Connection db = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION)) {
                PreparedStatement ps = db.prepareStatement("delete from rss_feed where url = ?");
                ps.setString(1, url);
                ps.executeUpdate();
                // Deleting a feed leaves its filterable, and a refused duplicate leaves the one made for it.
                ps = db.prepareStatement("delete from filterable f where filterable_id >= ? and filterable_id < ? and not exists "
                        + "(select 1 from rss_feed r where r.fk_filterable = f.filterable_id) and not exists "
                        + "(select 1 from configuration_record c where c.fk_filterable = f.filterable_id)");
                ps.setLong(1, firstFilterable);
                // The upper bound is the next sequence value at this point, so the range holds
                // only ids issued during the test. The not-exists clauses keep any filterable
                // still used by a feed or configuration record.
                ps.setLong(2, next("filterable_filterable_id_seq"));
                ps.executeUpdate();
                ps = db.prepareStatement("delete from query where query_id = ?");
                for (Long query : queries) {
                    ps.setLong(1, query);
                    ps.executeUpdate();
                }
            }
            FxToolkit.onFx(() -> { FxNodes.closeAll(); return null; });
        }
    }

    /** Opens Add..., types the URL and runs Test, waiting for the check to finish. */
    private static Stage addFeed(Node editor, String url) throws Exception {
        // The first Add... button opens the feed dialog, and flush runs before the window is
        // looked up by title.
        FxToolkit.onFx(() -> {
            FxNodes.button(editor, "Add...").fire();
            return null;
        });
        FxToolkit.flush();
        Stage dialog = FxToolkit.onFx(() -> {
            Stage d = FxNodes.window("Add an RSS feed");
            FxNodes.find(d.getScene().getRoot(), TextField.class).get(0).setText(url);
            FxNodes.button(d.getScene().getRoot(), "Test").fire();
            return d;
        });
        // Polls for up to 10000 ms until Test is enabled again, which the code treats as the end
        // of the feed check.
        FxNodes.waitFor("the feed test", 10000, () -> !FxNodes.button(dialog.getScene().getRoot(), "Test").isDisabled());
        FxToolkit.flush();
        return dialog;
    }

    /** The value the sequence hands out next, without taking it. */
    private static long next(String sequence) throws Exception {
        // In PostgreSQL, a sequence whose is_called is false hands out last_value itself on the
        // next nextval, and otherwise last_value + 1. For example, last_value 41 with is_called
        // true gives 42.
        return DbRows.id(ConnectionManager.CONFIG_CONNECTION, "select last_value + case when is_called then 1 else 0 end from " + sequence);
    }

    /**
     * Returns "name|description|fk_filterable" for the feed with this URL, or null when there is
     * none, which the post-delete check relies on.
     */
    private static String feedRow(String url) throws Exception {
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION);
                PreparedStatement ps = db.prepareStatement("select name, description, fk_filterable from rss_feed where url = ?")) {
            ps.setString(1, url);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getLong(3) : null;
            }
        }
    }

    /**
     * Collects the query id of each filter row of the filterable, in database order.
     */
    private static List<Long> filterQueries(long filterable) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION);
                PreparedStatement ps = db.prepareStatement("select query_fk from filter where filterable_fk = ?")) {
            ps.setLong(1, filterable);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    /**
     * Renders each filter as "field isHard", ordered by query id.
     */
    private static String filters(long filterable) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION);
                PreparedStatement ps = db.prepareStatement("select field, \"isHard\" from filter where filterable_fk = ? order by query_fk")) {
            ps.setLong(1, filterable);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getBoolean(2));
                }
            }
        }
        return rows.toString();
    }
}
