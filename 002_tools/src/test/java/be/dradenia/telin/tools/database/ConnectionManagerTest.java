/*
 * For each of the three connection types, checks that the reported vendor is PostGreSQL. It also
 * asks the server for current_database() over a real connection, so each type reaches its own
 * database. The names and types arrays run in parallel by index.
 */
package be.dradenia.telin.tools.database;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ConnectionManager opens each database from its binder file under cfg/.
 */
public class ConnectionManagerTest {

    @Test
    public void eachConnectionTypeReachesItsDatabase() throws Exception {
        String[] names = {"ddcm_configuration", "ddcm_output", "ddcm_warehouse"};
        int[] types = {ConnectionManager.CONFIG_CONNECTION, ConnectionManager.OUTPUT_CONNECTION, ConnectionManager.WAREHOUSE_CONNECTION};
        for (int i = 0; i < types.length; i++) {
            assertEquals("PostGreSQL", ConnectionManager.getVendor(types[i]));
            try (Connection connection = ConnectionManager.getConnection(types[i]);
                    ResultSet rs = connection.createStatement().executeQuery("select current_database()")) {
                assertTrue(rs.next());
                assertEquals(names[i], rs.getString(1));
            }
        }
    }
}
