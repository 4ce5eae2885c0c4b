/*
 * Checks the crawler management screen against the live crawler_config table. It snapshots the
 * rows for types 4 and 5 and sets known values. It then builds the module on the FX thread, reads
 * the ETL and GeoCoder tabs, edits and saves both, and reads the rows back. The finally block
 * writes the snapshot back, so the shared table ends as it began even when an assertion fails.
 */
package be.dradenia.telin.tools.admin.modules.crawlermanagement;

import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Crawler Management: each tab shows its crawler_config row, and Save writes frequency and dynamic
 * scheduling back while the last run stays as stored (also when there is none).
 */
public class CrawlerManagementModuleTest {

    /**
     * The ETL tab must render this time with the day before the month and the seconds dropped, and
     * Save must leave it stored as is.
     */
    private static final Timestamp LAST_RUN = Timestamp.valueOf("2020-01-02 03:04:05");

    @Test
    public void tabsShowTheirRowsAndSaveWritesTheChanges() throws Exception {
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION)) {
            // Sized 6 so the row types themselves can index it; only slots 4 and 5 are filled.
            Object[][] saved = new Object[6][];
            for (int type = 4; type <= 5; type++) {
                saved[type] = row(db, type);
            }
            try {
                update(db, 4, LAST_RUN, 30, false);
                // A null last run drives the "Not scanned yet." label and checks that Save keeps
                // the null.
                update(db, 5, null, 45, false);
                CrawlerManagementModule module = FxToolkit.onFx(() -> {
                    CrawlerManagementModule m = new CrawlerManagementModule();
                    new Scene(m, 1200, 700);
                    return m;
                });
                TabPane tabs = (TabPane) module.getCenter();
                assertEquals(List.of("Manual", "Automatic", "RSS", "ETL", "GeoCoder"),
                        tabs.getTabs().stream().map(Tab::getText).toList());
                // Indexes 3 and 4 are the ETL and GeoCoder tabs in the order asserted just above.
                Node etl = tabs.getTabs().get(3).getContent();
                Node geo = tabs.getTabs().get(4).getContent();
                assertEquals("Last scan at 02/01/2020 03:04", FxNodes.find(etl, Label.class).get(0).getText());
                assertEquals("Not scanned yet.", FxNodes.find(geo, Label.class).get(0).getText());
                assertEquals("45", FxNodes.find(geo, TextField.class).get(0).getText());

                FxToolkit.onFx(() -> {
                    FxNodes.find(etl, TextField.class).get(0).setText("90");
                    FxNodes.find(etl, CheckBox.class).get(0).setSelected(true);
                    FxNodes.button(etl, "Save").fire();
                    FxNodes.find(geo, TextField.class).get(0).setText("15");
                    FxNodes.button(geo, "Save").fire();
                    return null;
                });
                // The rows are read right after onFx returns, so Save must finish its write inside
                // the click handler. Type 5's untouched check box stays false.
                assertArrayEquals(new Object[]{90, true, LAST_RUN}, row(db, 4));
                assertArrayEquals(new Object[]{15, false, null}, row(db, 5));
            } finally {
                for (int type = 4; type <= 5; type++) {
                    // The casts follow the {frequency, dynamic, last_run} order that row builds.
                    update(db, type, (Timestamp) saved[type][2], (Integer) saved[type][0], (Boolean) saved[type][1]);
                }
            }
        }
    }

    /**
     * Returns {Integer, Boolean, Timestamp}; the assertTrue fails the test when the type has no
     * row, and a NULL last_run comes back as null.
     */
    private static Object[] row(Connection db, int type) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("select frequency, dynamic, last_run from crawler_config where type = ?")) {
            ps.setInt(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return new Object[]{rs.getInt(1), rs.getBoolean(2), rs.getTimestamp(3)};
            }
        }
    }

    private static void update(Connection db, int type, Timestamp lastRun, int frequency, boolean dynamic) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("update crawler_config set last_run = ?, frequency = ?, dynamic = ? where type = ?")) {
            ps.setTimestamp(1, lastRun);
            ps.setInt(2, frequency);
            ps.setBoolean(3, dynamic);
            ps.setInt(4, type);
            ps.executeUpdate();
        }
    }
}
