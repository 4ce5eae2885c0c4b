/*
 * Runs CrawlerMain in a child JVM once for each crawler type, 1 to 5, against a loopback HTTP
 * server and the CONFIG and OUTPUT databases, and checks what each pass wrote. A test builds its
 * pages with serve and inserts the rows the pass needs through insert and taxonomy. It then calls
 * runPass, reads the results with rows, and deletes its rows in a finally block. runPass also
 * checks that crawler_config.last_run was refreshed and then restores its old value. The
 * connections and the server are opened before each test and closed after it.
 */
package be.dradenia.telin.tools.datacrawler.main;

import be.dradenia.telin.tools.database.ConnectionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the start program of each crawler type as its own process (as the README starts it) on
 * pages and feeds served on loopback, then reads the rows it wrote and deletes the test's rows.
 */
public class CrawlerMainTest {

    /**
     * Opened in connect and closed in close for every test; the helpers and the test bodies share
     * them.
     */
    private Connection config;
    private Connection output;
    private HttpServer server;
    private String site;
    /**
     * A thread-safe list, because the server handler appends from the server's own thread while
     * the test thread reads it; each entry is the request URI with its query string.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    public void connect() throws Exception {
        config = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION);
        output = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION);
    }

    @AfterEach
    public void close() throws Exception {
        // server stays null in tests that never call serve, such as the ETL pass.
        if (server != null) {
            server.stop(0);
        }
        config.close();
        output.close();
    }

    /**
     * Serves the pages (path to content) and records every request. The loopback address is one
     * of its own, since the manual crawler links records to the org unit of the same host.
     */
    private void serve(Map<String, String> pages) throws Exception {
        // Port 0 lets the system pick a free port; site is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.8", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "<html><body>none</body></html>" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".xml") ? "application/xml" : "text/html");
            // Unknown paths answer 404, except under /maps, which answers 200 with the placeholder
            // body so the geocoder pass gets a response; HEAD requests get length -1, meaning no
            // body, and skip the write below.
            exchange.sendResponseHeaders(page == null && !exchange.getRequestURI().getPath().startsWith("/maps") ? 404 : 200,
                    "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.8:" + server.getAddress().getPort();
    }

    /**
     * Inserts with the given parameters and returns the first generated key of the new row; calls
     * are nested so that one insert's key feeds the next, in both CONFIG and OUTPUT.
     */
    private static long insert(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getLong(1);
        }
    }

    /**
     * Runs a query with parameters and copies each row into an Object array sized by the column
     * count; values keep the driver's Java types, so the tests compare Long, Double, Boolean and
     * Timestamp values directly.
     */
    private static List<Object[]> rows(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** Adds a taxonomy with one root concept and one leaf concept under it; returns the leaf's key. */
    private long taxonomy(String name, String root, String leaf) throws Exception {
        // The root concept gets only root_id; the leaf gets the root as parent_id and the same
        // root_id.
        long taxonomy = insert(output, "insert into taxonomy (name) values (?)", name);
        long rootKey = insert(output, "insert into taxonomy_concept (concept, root_id) values (?, ?)", root, taxonomy);
        return insert(output, "insert into taxonomy_concept (concept, parent_id, root_id) values (?, ?, ?)", leaf, rootKey, taxonomy);
    }

    /**
     * Runs CrawlerMain with the type in a new JVM from this module's directory and checks that it
     * ends normally and has stored a new last_run for the type; the old last_run is put back.
     */
    private void runPass(int type, String... jvmOptions) throws Exception {
        // The old last_run is kept so the finally block can put it back; get(0) expects
        // crawler_config to have a row for the type.
        Object before = rows(config, "select last_run from crawler_config where type = ?", type).get(0)[0];
        // One second of slack below the start time, so a last_run stored right at launch still
        // passes the >= check.
        long start = System.currentTimeMillis() - 1000;
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // JVM options go before -cp and the main class so they apply to the child JVM, as
        // -Dgeocoder.url does in the geocoder test.
        command.addAll(List.of(jvmOptions));
        // The child reuses this JVM's java.home and class path and gets the type as its only
        // argument.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), CrawlerMain.class.getName(), "" + type));
        File log = new File("target/crawler-main-" + type + ".log");
        // Output and errors go together into target/crawler-main-<type>.log, relative to the
        // working directory; the assertion messages point to that file.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // waitFor returns false if the process has not ended after three minutes; the finally
            // block then kills it.
            assertTrue(process.waitFor(3, TimeUnit.MINUTES), "pass did not end, see " + log);
            assertEquals(0, process.exitValue(), "see " + log);
            Timestamp lastRun = (Timestamp) rows(config, "select last_run from crawler_config where type = ?", type).get(0)[0];
            assertTrue(lastRun != null && lastRun.getTime() >= start);
        } finally {
            // Has no effect on a process that already ended, and stops one left running by a
            // timeout.
            process.destroyForcibly();
            try (PreparedStatement ps = config.prepareStatement("update crawler_config set last_run = ? where type = ?")) {
                ps.setObject(1, before);
                ps.setInt(2, type);
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void rssPassStoresTheItemsThatPassTheFiltersAndLinksThemToOrgUnits() throws Exception {
        // Of the four items, only the first has a description naming Tst Feed Lab; the others have
        // a different description, no description, or no link.
        serve(Map.of("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title><link>http://127.0.0.1/</link>"
                + "<description>D</description>"
                + "<item><title>Tst Feed Lab opens</title><link>http://127.0.0.1/n1.html</link><description>The Tst Feed Lab opened.</description></item>"
                + "<item><title>Weather</title><link>http://127.0.0.1/n2.html</link><description>Rain.</description></item>"
                + "<item><title>No description</title><link>http://127.0.0.1/n3.html</link></item>"
                + "<item><title>No link</title><description>Snow.</description></item>"
                + "</channel></rss>"));
        long orgUnit = insert(output, "insert into org_unit (name) values ('Tst Feed Lab')");
        // Two taxonomies; the item names the org unit in its title and its description.
        taxonomy("tst feed taxonomy", "tstfeedroot", "tstfeedleaf");
        taxonomy("tst feed taxonomy 2", "tstfeedroot2", "tstfeedleaf2");
        // The query parts are stored in the columns select, from and where, which are quoted
        // because they are SQL keywords; the where text matches the org unit inserted above.
        long query = insert(config, "insert into query (\"select\", \"from\", \"where\", visible) values ('name', 'org_unit', 'name = ''Tst Feed Lab''', false)");
        long filterable = insert(config, "insert into filterable default values");
        long feed = insert(config, "insert into rss_feed (url, name, fk_filterable) values (?, 'tst feed', ?)", site + "/feed.xml", filterable);
        // The feed must mention the org unit in its description; the filter on a field that
        // items do not have never passes.
        insert(config, "insert into filter (query_fk, field, \"isHard\", filterable_fk) values (?, 'Description', true, ?)", query, filterable);
        insert(config, "insert into filter (query_fk, field, \"isHard\", filterable_fk) values (?, 'Author', false, ?)", query, filterable);
        try {
            runPass(1);
            // Only the first item is expected: its link becomes ddcm_source, its type is RSS, and
            // it is marked for review.
            List<Object[]> items = rows(config, "select id_rss_feed_item, ddcm_source, ddcm_source_type, ddcm_needs_review from rss_feed_item where rss_feed_fk = ?", feed);
            assertEquals(1, items.size());
            assertArrayEquals(new Object[]{"http://127.0.0.1/n1.html", "RSS", true}, new Object[]{items.get(0)[1], items.get(0)[2], items.get(0)[3]});
            // The stored item must be linked to the org unit that the query finds.
            List<Object[]> links = rows(output, "select fk_entity from entity_rss_item_link where fk_rss_item = ?", items.get(0)[0]);
            assertEquals(1, links.size());
            assertEquals(orgUnit, links.get(0)[0]);
        } finally {
            // Cleanup runs whether or not the pass succeeded; the link rows are deleted before the
            // org unit they point at, and both taxonomies are deleted by their name prefix.
            config.createStatement().execute("delete from filterable where filterable_id = " + filterable);
            config.createStatement().execute("delete from query where query_id = " + query);
            output.createStatement().execute("delete from entity_rss_item_link where fk_entity = " + orgUnit);
            output.createStatement().execute("delete from org_unit where org_unit_id = " + orgUnit);
            output.createStatement().execute("delete from taxonomy where name like 'tst feed taxonomy%'");
        }
    }

    @Test
    public void orgUnitPassCrawlsTheWebsiteAndStoresConceptsPagesAndLastscan() throws Exception {
        serve(Map.of("/site/index.html", "<html><body><a href='a.html'>A</a> <a href='/site/b.html'>B</a></body></html>",
                "/site/a.html", "<html><body><p>We study tstpolymer here.</p></body></html>",
                "/site/b.html", "<html><body><p>Nothing to see.</p></body></html>"));
        // The website redirects to the start page, whose relative links are relative to it.
        server.createContext("/home", exchange -> {
            // The relative Location resolves against /home to /site/index.html, and from there
            // a.html resolves to /site/a.html.
            exchange.getResponseHeaders().set("Location", "site/index.html");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        long leaf = taxonomy("tst crawl taxonomy", "tstcrawlroot", "tstpolymer");
        long orgUnit = insert(output, "insert into org_unit (name, main_website) values ('Tst Crawl Lab', ?)", site + "/home");
        try {
            runPass(2);
            // A request for b.html shows that the crawler followed the absolute-path link as well
            // as the relative one.
            assertTrue(requests.contains("/site/b.html"));
            Object[] unit = rows(output, "select lastscan, needsscan, website_scan_status from org_unit where org_unit_id = ?", orgUnit).get(0);
            // lastscan is read as a Long and must be above this bound, which shows that a scan
            // value was written.
            assertTrue((Long) unit[0] > 20000000000000L);
            // needsscan is cleared, and the status counts one relevant page: a.html, the only page
            // containing the leaf concept.
            assertArrayEquals(new Object[]{false, "1 relevant pages."}, new Object[]{unit[1], unit[2]});
            assertEquals(site + "/site/a.html", rows(output, "select url from org_unit_relevant_page where fk_org_unit = ?", orgUnit).get(0)[0]);
            List<Object[]> concepts = rows(output, "select taxonomy_concept_id, frequency, ddcm_source_type from org_unit_taxonomy_concept where org_unit_id = ?", orgUnit);
            assertEquals(1, concepts.size());
            // The only concept row is the leaf, which appears only on a.html, with frequency 1.0.
            assertArrayEquals(new Object[]{leaf, 1.0, "Automatic Crawler"}, concepts.get(0));
        } finally {
            output.createStatement().execute("delete from org_unit_taxonomy_concept where org_unit_id = " + orgUnit);
            output.createStatement().execute("delete from org_unit where org_unit_id = " + orgUnit);
            output.createStatement().execute("delete from taxonomy where name = 'tst crawl taxonomy'");
        }
    }

    @Test
    public void manualPassExtractsTheGeneratedPagesIntoOutputLinkedToTheOrgUnit() throws Exception {
        serve(Map.of("/team.html", "<html><body><ul><li><span>Tstada</span> <em>Tstlovelace</em> <b>TstU1|TstU2</b></li></ul>"
                        + "<div><a href='p1.html'>more</a></div></body></html>",
                "/p1.html", "<html><body><ul><li><span>Tstmarie</span> <em>Tstcurie Sklodowska</em></li></ul></body></html>"));
        long orgUnit = insert(output, "insert into org_unit (name, main_website) values ('Tst Team Lab', ?)", site + "/");
        long cfg = insert(config, "insert into configuration (name, runnable) values ('tst team', true)");
        long filterable = insert(config, "insert into filterable default values");
        try {
            // The pages that cannot be loaded (a blocked port, a refused connection) must not stop the pass.
            int closed;
            // Binding port 0 and closing the socket at once gives a port with nothing listening on
            // it, so connecting to it is refused; port 1 is the blocked case.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            // Each page gets a page_generator row and a static_page_generator row pointing at it;
            // team.html comes after both dead pages.
            for (String page : new String[]{"http://127.0.0.1:1/dead.html", "http://127.0.0.1:" + closed + "/dead.html", site + "/team.html"}) {
                insert(config, "insert into static_page_generator (page_generator_fk) values (?)",
                        insert(config, "insert into page_generator (reference, configuration_fk) values (?, ?)", page, cfg));
            }
            // xpaths 0 and 2 get pathstart 1 and xpaths 1 and 3 get pathstart 3; their items are
            // li then span, .. then em, div, and .. then b, each with index -1.
            long[] xpaths = new long[4];
            String[][] items = {{"li", "span"}, {"..", "em"}, {"div"}, {"..", "b"}};
            for (int i = 0; i < 4; i++) {
                xpaths[i] = insert(config, "insert into configuration_xpath (pathstart, firstnodeisroot, fk_id_c) values (?, false, ?)", i % 2 == 1 ? 3 : 1, cfg);
                for (String item : items[i]) {
                    insert(config, "insert into configuration_xpathitem (xpathid, itemname, \"index\", fk_id_c) values (?, ?, -1, ?)", xpaths[i], item, cfg);
                }
            }
            // A similar page generator on team.html uses the div xpath; the link in that div leads
            // to p1.html, the page Tstmarie is expected from.
            insert(config, "insert into similar_page_generator (page_generator_fk, xpath_fk) values (?, ?)",
                    insert(config, "insert into page_generator (reference, configuration_fk) values (?, ?)", site + "/team.html", cfg), xpaths[2]);
            // A form generator over two values of q, then an empty query for r: each value of q gives one page.
            long form = insert(config, "insert into form_page_generator (page_generator_fk, method) values (?, 'get')",
                    insert(config, "insert into page_generator (reference, configuration_fk) values (?, ?)", site + "/form.html", cfg));
            // Each row holds the parameter name, select, from and where; q's select draws the
            // values x and y under the alias a, and r's where is false, so r yields no rows.
            String[][] queries = {{"q", "v AS a", "(values ('x'), ('y')) t (v)", null}, {"r", "name AS a", "person", "false"}};
            for (String[] q : queries) {
                long parameters = insert(config, "insert into form_parameter_generator (name, form_page_generator_fk) values (?, ?)", q[0], form);
                insert(config, "insert into query_form_parameter_generator (form_parameter_generator_fk, query_fk) values (?, ?)", parameters,
                        insert(config, "insert into query (\"select\", \"from\", \"where\") values (?, ?, ?)", q[1], q[2], q[3]));
                // The binding feeds the query column a into the form input named after the
                // parameter.
                insert(config, "insert into form_parameter_generator_binding (form_input, data, form_parameter_generator_fk) values (?, 'a', ?)", q[0], parameters);
                // Each loop iteration also adds a separate parameter generator that holds a static
                // empty value under the same input name.
                insert(config, "insert into static_form_parameter_generator (name, value, form_parameter_generator_fk) values (?, '', ?)", q[0],
                        insert(config, "insert into form_parameter_generator (form_page_generator_fk) values (?)", form));
            }
            long record = insert(config, "insert into configuration_record (fk_id_c, fk_filterable, name) values (?, ?, 'member')", cfg, filterable);
            String attribute = "insert into configuration_attribute (fk_id_c, fk_parent, fk_id_xpath, fk_id_xpath_abs, name, extractor_type, \"key\", destination,"
                    + " extractor_startindex, extractor_endindex, extractor_delimiter) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // The columns after the name are extractor_type, the key flag, the destination column,
            // the start and end index, and the delimiter; only "first" is marked as the key.
            insert(config, attribute, cfg, record, xpaths[0], xpaths[0], "first", 1, true, "person.name", null, null, null);
            // The surname is words 1 to 2 of its text, for every member; the units are split on "|".
            insert(config, attribute, cfg, record, xpaths[1], xpaths[1], "last", 3, false, "person.surname", 1, 2, null);
            insert(config, attribute, cfg, record, xpaths[3], xpaths[3], "units", 4, false, "org_unit.name", null, null, "|");

            runPass(3);
            // x and y each give one distinct form request; /form.html is not in the served pages,
            // so it answers 404.
            assertEquals(2, requests.stream().filter(r -> r.startsWith("/form.html?")).distinct().count(), requests.toString());
            List<Object[]> persons = rows(output, "select p.name, p.surname, p.ddcm_source, p.ddcm_source_type from person p"
                    + " join person_org_unit r on r.person_id = p.person_id where r.org_unit_id = ? order by p.name", orgUnit);
            assertEquals(2, persons.size());
            assertArrayEquals(new Object[]{"Tstada", "Tstlovelace", site + "/team.html", "Manual Crawler"}, persons.get(0));
            // The two surname words are stored with no space between them.
            assertArrayEquals(new Object[]{"Tstmarie", "TstcurieSklodowska", site + "/p1.html", "Manual Crawler"}, persons.get(1));
            List<Object[]> units = rows(output, "select o.name from org_unit o join person_org_unit r on r.org_unit_id = o.org_unit_id"
                    + " join person p on p.person_id = r.person_id where p.name = 'Tstada' and o.org_unit_id <> ? order by o.name", orgUnit);
            // Besides the site's org unit, which the query excludes, Tstada is also linked to the
            // two units split from TstU1|TstU2.
            assertArrayEquals(new Object[]{"TstU1", "TstU2"}, units.stream().map(u -> u[0]).toArray());
        } finally {
            // Link rows are deleted before the persons and org units they point at; TstU1 and
            // TstU2 were created by the pass, so they are deleted by name.
            output.createStatement().execute("delete from person_org_unit where person_id in (select person_id from person where name in ('Tstada', 'Tstmarie'))");
            output.createStatement().execute("delete from person where name in ('Tstada', 'Tstmarie')");
            output.createStatement().execute("delete from org_unit where org_unit_id = " + orgUnit + " or name in ('TstU1', 'TstU2')");
            config.createStatement().execute("delete from configuration where id_c = " + cfg);
            config.createStatement().execute("delete from query where \"select\" in ('v AS a', 'name AS a')");
            config.createStatement().execute("delete from filterable where filterable_id = " + filterable);
        }
    }

    @Test
    public void etlPassHandsOnToEtlMain() throws Exception {
        // The path is relative to the working directory; without cfg/etl the test is skipped
        // rather than failed.
        Assumptions.assumeTrue(new File("cfg/etl").isDirectory(), "the ETL process files (cfg/etl) are not here");
        runPass(4);
    }

    @Test
    public void geocoderPassHandsOnToGeoCoderMain() throws Exception {
        // No pages are served: every /maps request gets 200 with the placeholder body, which is
        // enough to record the request.
        serve(Map.of());
        long orgUnit = insert(output, "insert into org_unit (name, street, number, zip, city, country) values ('Tst Geo Lab', 'Tststraat', '1', '9000', 'Gent', 'Belgium')");
        try {
            // geocoder.url sends the child's geocoding requests to the loopback server, where the
            // check looks for the street name in the request URI.
            runPass(5, "-Dgeocoder.url=" + site);
            assertTrue(requests.stream().anyMatch(r -> r.startsWith("/maps/api/geocode/xml") && r.contains("Tststraat")), "" + requests);
        } finally {
            output.createStatement().execute("delete from org_unit where org_unit_id = " + orgUnit);
        }
    }
}
