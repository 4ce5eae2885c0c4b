/*
 * Checks the output that QueryTest.main prints for rows grouped by concept. The test inserts three
 * rows under two negative concept ids and captures System.out into a buffer while main runs.
 * Before asserting, it restores the stream and deletes its rows by their entityid prefix, so a
 * failed assertion leaves neither behind.
 */
package be.dradenia.telin.tools.datacrawler.main;

import be.dradenia.telin.tools.database.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * QueryTest prints the entity_concept_relevance rows grouped by concept: one line per concept with
 * its entities.
 */
public class QueryTestTest {

    @Test
    public void printsTheEntitiesOfEachConcept() throws Exception {
        try (Connection connection = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO entity_concept_relevance (conceptid, entityid, relevance) VALUES (?, ?, ?)");
            Object[][] rows = {{-9201, "QueryTestTest a", 0.5}, {-9201, "QueryTestTest b", 0.25}, {-9202, "QueryTestTest a", 1.0}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            try {
                // Autoflush pushes each println into the buffer.
                System.setOut(new PrintStream(printed, true));
                QueryTest.main(new String[0]);
            } finally {
                System.setOut(out);
                connection.createStatement().executeUpdate("DELETE FROM entity_concept_relevance WHERE entityid LIKE 'QueryTestTest %'");
            }
            String lines = printed.toString();
            // Both orders of the two entities are accepted because the test does not fix the order
            // within a concept; contains also lets lines for other concepts appear.
            assertTrue(lines.contains("Concept -9201 => Entities: [QueryTestTest a, QueryTestTest b]")
                    || lines.contains("Concept -9201 => Entities: [QueryTestTest b, QueryTestTest a]"), lines);
            assertTrue(lines.contains("Concept -9202 => Entities: [QueryTestTest a]"), lines);
        }
    }
}
