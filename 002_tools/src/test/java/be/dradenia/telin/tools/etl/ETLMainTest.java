/*
 * Runs ETLMain.main three times on rows the test writes to OUTPUT and reads the WAREHOUSE results
 * back as text. rows runs any statement and renders its result set as lines, and key parses a
 * single value from that text; the test inserts with RETURNING, updates and queries through these
 * two. The highest technical_key of each warehouse table is noted first, and dim_date rows are
 * added for the two fact dates. The finally block deletes every warehouse row above the noted
 * keys, the dim_date rows this test inserted, and its OUTPUT rows.
 */
package be.dradenia.telin.tools.etl;

import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ETLMain runs cfg/etl/ on OUTPUT rows the test makes: the org unit and concept dimensions and the
 * relevance fact, then type II versions for a later and for an earlier change of the org unit. The
 * warehouse rows made during the test (every key above the ones found) are deleted at the end.
 */
public class ETLMainTest {

    /**
     * Ordered so the cleanup loop deletes the facts before the dimension rows their keys point at.
     */
    private static final String[] WAREHOUSE_TABLES = {"fact_org_unit_concept", "dim_org_unit", "dim_concept"};

    /**
     * Runs a statement with its parameters and returns its rows, if any, one line each with the
     * values separated by |.
     */
    private static String rows(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        StringBuilder rows = new StringBuilder();
        // execute returns false for a statement without a result set, such as an UPDATE without
        // RETURNING, and the text is then empty. A null column prints as the word null through
        // StringBuilder.append, which the concept parent check relies on.
        if (statement.execute()) {
            ResultSet rs = statement.getResultSet();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append("\n");
            }
        }
        return rows.toString();
    }

    private static long key(Connection connection, String sql, Object... parameters) throws SQLException {
        // Expects exactly one row with one column; no row, or several, gives a
        // NumberFormatException.
        return Long.parseLong(rows(connection, sql, parameters).trim());
    }

    @Test
    public void loadsDimensionVersionsAndFacts() throws Exception {
        try (Connection output = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION);
                Connection warehouse = ConnectionManager.getConnection(ConnectionManager.WAREHOUSE_CONNECTION)) {
            long[] lastKeys = new long[WAREHOUSE_TABLES.length];
            for (int i = 0; i < WAREHOUSE_TABLES.length; i++) {
                // COALESCE gives 0 for an empty table, so every row the run adds there is deleted
                // at the end.
                lastKeys[i] = key(warehouse, "SELECT COALESCE(MAX(technical_key), 0) FROM " + WAREHOUSE_TABLES[i]);
            }
            // ON CONFLICT DO NOTHING makes RETURNING list only the dates this test inserted, so
            // the cleanup deletes only those and leaves dates that already existed.
            String days = rows(warehouse, "INSERT INTO dim_date (natural_key, actual_date) VALUES (?, ?), (?, ?)"
                    + " ON CONFLICT (natural_key) DO NOTHING RETURNING technical_key", java.sql.Date.valueOf("2024-03-05"),
                    java.sql.Date.valueOf("2024-03-05"), java.sql.Date.valueOf("2024-04-02"), java.sql.Date.valueOf("2024-04-02"));
            long taxonomy = key(output, "INSERT INTO taxonomy (name) VALUES ('ETLMainTest') RETURNING taxonomy_id");
            long root = key(output, "INSERT INTO taxonomy_concept (concept, root_id) VALUES ('ETLMainTest root', ?)"
                    + " RETURNING taxonomy_concept_id", taxonomy);
            long child = key(output, "INSERT INTO taxonomy_concept (concept, parent_id, root_id) VALUES ('ETLMainTest child', ?, ?)"
                    + " RETURNING taxonomy_concept_id", root, taxonomy);
            long unit = key(output, "INSERT INTO org_unit (name, \"timestamp\") VALUES ('ETLMainTest unit', ?) RETURNING org_unit_id",
                    Timestamp.valueOf("2024-02-01 10:00:00"));
            long relevance = key(output, "INSERT INTO org_unit_taxonomy_concept (org_unit_id, taxonomy_concept_id, frequency, \"timestamp\")"
                    + " VALUES (?, ?, 3, ?) RETURNING org_unit_taxonomy_concept_id", unit, child, Timestamp.valueOf("2024-03-05 12:00:00"));
            String versions = "SELECT version, version_start, version_end, is_last_version, name FROM dim_org_unit"
                    + " WHERE natural_key = ? ORDER BY version";
            String fact = "SELECT d.natural_key, o.version, c.concept, f.frequency FROM fact_org_unit_concept f"
                    + " JOIN dim_date d ON d.technical_key = f.date_key JOIN dim_org_unit o ON o.technical_key = f.org_unit_key"
                    + " JOIN dim_concept c ON c.technical_key = f.concept_key WHERE f.natural_key = ?";
            try {
                ETLMain.main(new String[0]);
                // The first run makes version 0, whose start and end both equal the org unit
                // timestamp and which is marked as the last version (t).
                assertEquals("0|2024-02-01 10:00:00|2024-02-01 10:00:00|t|ETLMainTest unit\n", rows(warehouse, versions, unit));
                assertEquals("ETLMainTest root|null\nETLMainTest child|ETLMainTest root\n", rows(warehouse, "SELECT c.concept, p.concept"
                        + " FROM dim_concept c LEFT JOIN dim_concept p ON p.technical_key = c.parent_key"
                        + " WHERE c.natural_key IN (?, ?) ORDER BY c.natural_key", root, child));
                // The fact date matches the relevance row's timestamp, 2024-03-05, and the fact
                // points at version 0 of the org unit.
                assertEquals("2024-03-05|0|ETLMainTest child|3\n", rows(warehouse, fact, relevance));

                rows(output, "UPDATE org_unit SET name = 'ETLMainTest renamed', \"timestamp\" = ? WHERE org_unit_id = ?",
                        Timestamp.valueOf("2024-04-01 08:00:00"), unit);
                rows(output, "UPDATE org_unit_taxonomy_concept SET frequency = 5, \"timestamp\" = ? WHERE org_unit_taxonomy_concept_id = ?",
                        Timestamp.valueOf("2024-04-02 09:00:00"), relevance);
                ETLMain.main(new String[0]);
                // After the rename dated 2024-04-01, version 0 ends at that time and is no longer
                // the last version, and version 1 starts then with the new name.
                assertEquals("0|2024-02-01 10:00:00|2024-04-01 08:00:00|f|ETLMainTest unit\n"
                        + "1|2024-04-01 08:00:00|2024-04-01 08:00:00|t|ETLMainTest renamed\n", rows(warehouse, versions, unit));
                // The fact still gives one row, now with date 2024-04-02 and frequency 5, joined
                // to version 1.
                assertEquals("2024-04-02|1|ETLMainTest child|5\n", rows(warehouse, fact, relevance));

                // A change dated before the first version becomes version 0; the others move up.
                rows(output, "UPDATE org_unit SET name = 'ETLMainTest early', \"timestamp\" = ? WHERE org_unit_id = ?",
                        Timestamp.valueOf("2024-01-01 08:00:00"), unit);
                ETLMain.main(new String[0]);
                assertEquals("0|2024-01-01 08:00:00|2024-02-01 10:00:00|f|ETLMainTest early\n"
                        + "1|2024-02-01 10:00:00|2024-04-01 08:00:00|f|ETLMainTest unit\n"
                        + "2|2024-04-01 08:00:00|2024-04-01 08:00:00|t|ETLMainTest renamed\n", rows(warehouse, versions, unit));
            } finally {
                for (int i = 0; i < WAREHOUSE_TABLES.length; i++) {
                    rows(warehouse, "DELETE FROM " + WAREHOUSE_TABLES[i] + " WHERE technical_key > ?", lastKeys[i]);
                }
                // Splitting an empty string gives one empty element, hence the isEmpty check for
                // when no date was inserted.
                for (String day : days.split("\n")) {
                    if (!day.isEmpty()) {
                        rows(warehouse, "DELETE FROM dim_date WHERE technical_key = ?", Long.parseLong(day));
                    }
                }
                // The relevance row, which holds the org unit id, is deleted before the org unit,
                // and the taxonomy is deleted last.
                rows(output, "DELETE FROM org_unit_taxonomy_concept WHERE org_unit_taxonomy_concept_id = ?", relevance);
                rows(output, "DELETE FROM org_unit WHERE org_unit_id = ?", unit);
                rows(output, "DELETE FROM taxonomy WHERE taxonomy_id = ?", taxonomy);
            }
        }
    }
}
