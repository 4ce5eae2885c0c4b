/*
 * Runs GeoCoderMain end to end against a geocoding stub started as a separate Java process on a
 * free port. It inserts two org units, one with a full address and one without zip or country. It
 * points GeoCoderMain at the stub through the geocoder.url system property, then checks that only
 * the first row got coordinates. Inner and outer finally blocks delete the rows, clear the
 * property and stop the process.
 */
package be.dradenia.telin.tools.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * GeoCoderMain against the geocoding stand-in (stubs/GeocodingStub.java, started on a free loopback
 * port): an org unit at a known address gets its coordinates stored, one at an unknown address
 * stays without.
 */
public class GeoCoderMainTest {

    private static final String KNOWN = "GeoCoderMainTest known";
    private static final String UNKNOWN = "GeoCoderMainTest unknown";

    @Test
    public void storesTheCoordinatesOfKnownAddressesOnly() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket frees it for the stub; another
        // process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the stub from source with the current JDK's java, from the parent directory that
        // holds stubs/.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GeocodingStub.java", String.valueOf(port)).directory(new File("..")).redirectErrorStream(true).start();
        try (Connection connection = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
            // The stub's first output line shows it is listening; readLine blocks until that line
            // arrives or the stream ends.
            String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            assertTrue(started != null && started.startsWith("Geocoding stand-in on"), started);
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO org_unit (name, street, number, zip, city, country) VALUES (?, ?, ?, ?, ?, ?)");
            String[][] rows = {{KNOWN, "Marktplein", "3", "2000", "Otherville", "Belgium"},
                {UNKNOWN, "Nowhere Lane", "99", null, "Atlantis", null}};
            // Parameters bind in column order, and a null cell is bound as SQL NULL.
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setString(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
            try {
                System.setProperty("geocoder.url", "http://127.0.0.1:" + port);
                GeoCoderMain.main(new String[0]);

                PreparedStatement select = connection.prepareStatement("SELECT latitude, longitude FROM org_unit WHERE name = ?");
                select.setString(1, KNOWN);
                ResultSet rs = select.executeQuery();
                assertTrue(rs.next());
                // Exact coordinates are expected for the known address; the unknown one must keep
                // NULL in both columns.
                assertEquals(51.2194, rs.getDouble(1));
                assertEquals(4.4025, rs.getDouble(2));
                select.setString(1, UNKNOWN);
                rs = select.executeQuery();
                assertTrue(rs.next());
                assertNull(rs.getObject(1));
                assertNull(rs.getObject(2));
            } finally {
                PreparedStatement delete = connection.prepareStatement("DELETE FROM org_unit WHERE name IN (?, ?)");
                delete.setString(1, KNOWN);
                delete.setString(2, UNKNOWN);
                delete.executeUpdate();
            }
        } finally {
            System.clearProperty("geocoder.url");
            stub.destroy();
        }
    }
}
