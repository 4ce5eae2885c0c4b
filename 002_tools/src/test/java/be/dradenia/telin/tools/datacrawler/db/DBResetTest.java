/*
 * Checks that DBReset.main leaves entity_concept_relevance on the OUTPUT connection with no rows.
 * The test copies every row first and adds one marker row so the table is not empty before the
 * reset. It then runs the reset and counts the rows. Its finally block deletes everything and
 * reinserts the copies, so the table ends as it was found even when the reset or the assertion
 * fails.
 */
package be.dradenia.telin.tools.datacrawler.db;

import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DBReset empties entity_concept_relevance. The rows found there are put back afterwards.
 */
public class DBResetTest {

    @Test
    public void emptiesTheRelevances() throws Exception {
        try (Connection connection = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
            // Each copy keeps the three columns in the order of the INSERT below, so it can be
            // replayed through the same prepared statement.
            List<Object[]> found = new ArrayList<>();
            ResultSet rs = connection.createStatement().executeQuery("SELECT conceptid, entityid, relevance FROM entity_concept_relevance");
            while (rs.next()) {
                found.add(new Object[]{rs.getObject(1), rs.getObject(2), rs.getObject(3)});
            }
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO entity_concept_relevance (conceptid, entityid, relevance) VALUES (?, ?, ?)");
            // Without this row, an already empty table would pass even if DBReset did nothing.
            insert.setInt(1, -9101);
            insert.setString(2, "DBResetTest");
            insert.setDouble(3, 0.5);
            insert.executeUpdate();
            try {
                DBReset.main(new String[0]);
                rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM entity_concept_relevance");
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            } finally {
                connection.createStatement().executeUpdate("DELETE FROM entity_concept_relevance");
                for (Object[] row : found) {
                    for (int i = 0; i < row.length; i++) {
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
        }
    }
}
