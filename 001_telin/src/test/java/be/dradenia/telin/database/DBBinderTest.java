package be.dradenia.telin.database;

import java.io.StringReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A binder read from XML through the package's JAXB context gives the JDBC URL and connects.
 */
public class DBBinderTest {

    /** The binder file of a schema of a database, with the driver jar that the test class path holds. */
    public static String binderXml(String database, String schema) throws Exception {
        String jar = Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        return "<DBBinder><ConnectionInfo><Vendor>PostGreSQL</Vendor><Host>127.0.0.1</Host><Port>5432</Port>"
                + "<DatabaseName>" + database + "</DatabaseName><SchemaName>" + schema + "</SchemaName><Username>postgres</Username>"
                + "<Password></Password><DriverLocation>" + jar + "</DriverLocation><DriverName>org.postgresql.Driver</DriverName>"
                + "</ConnectionInfo></DBBinder>";
    }

    /** Unmarshals a binder of the given schema of a database. */
    public static DBBinder binder(String database, String schema) throws Exception {
        return (DBBinder) JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(binderXml(database, schema)));
    }

    /** Unmarshals a binder of the public schema of the given database. */
    public static DBBinder binder(String database) throws Exception {
        return binder(database, "public");
    }

    /** Runs the statements in order on one connection of the binder. */
    public static void execute(DBBinder binder, List<String> statements) throws Exception {
        try (Connection connection = binder.getConnection("UTF8"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @Test
    public void unmarshalledBinderGivesUrlAndConnects() throws Exception {
        DBBinder binder = binder("ddcm_output");
        assertEquals("jdbc:postgresql://127.0.0.1:5432/ddcm_output", binder.getConnectionInfo().toString());
        try (Connection connection = binder.getConnection("utf-8");
                ResultSet rs = connection.createStatement().executeQuery("select current_database()")) {
            assertTrue(rs.next());
            assertEquals("ddcm_output", rs.getString(1));
        }
    }
}
