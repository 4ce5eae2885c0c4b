package be.dradenia.telin.database;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The information needed to connect to a database: the vendor, the server, the database and
 * schema, the login and the JDBC driver (a JAR file and the driver's class in it).
 * It is bound to XML as the ConnectionInfo element of a DBBinder, e.g.
 * <pre>
 * &lt;ConnectionInfo&gt;
 *     &lt;Vendor&gt;PostGreSQL&lt;/Vendor&gt;
 *     &lt;Host&gt;127.0.0.1&lt;/Host&gt;
 *     &lt;Port&gt;5432&lt;/Port&gt;
 *     &lt;DatabaseName&gt;ddcm_configuration&lt;/DatabaseName&gt;
 *     &lt;SchemaName&gt;public&lt;/SchemaName&gt;
 *     &lt;Username&gt;postgres&lt;/Username&gt;
 *     &lt;Password&gt;&lt;/Password&gt;
 *     &lt;DriverLocation&gt;/path/to/postgresql.jar&lt;/DriverLocation&gt;
 *     &lt;DriverName&gt;org.postgresql.Driver&lt;/DriverName&gt;
 * &lt;/ConnectionInfo&gt;
 * </pre>
 * @see DBBinder
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "DBConnectionInfo", propOrder = {"vendor", "host", "port", "databaseName", "schemaName", "username", "password", "driverLocation", "driverName"})
public class DBConnectionInfo {

    /**
     * One of "MySQL", "PostGreSQL", "Oracle" or "SQLServer", matched exactly.
     */
    @XmlElement(name = "Vendor", required = true)
    private String vendor;

    @XmlElement(name = "Host", required = true)
    private String host;

    @XmlElement(name = "Port", required = true)
    private String port;

    /**
     * The database, or the SID for Oracle.
     */
    @XmlElement(name = "DatabaseName", required = true)
    private String databaseName;

    @XmlElement(name = "SchemaName")
    private String schemaName;

    @XmlElement(name = "Username", required = true)
    private String username;

    /**
     * Must not be null when a connection is opened; an empty Password element gives "".
     */
    @XmlElement(name = "Password", required = true)
    private String password;

    /**
     * The path of the JAR file that holds the driver.
     */
    @XmlElement(name = "DriverLocation", required = true)
    private String driverLocation;

    /**
     * The driver's class name, e.g. org.postgresql.Driver.
     */
    @XmlElement(name = "DriverName", required = true)
    private String driverName;

    /**
     * Creates an empty set of connection info, as JAXB needs.
     */
    public DBConnectionInfo() {
    }

    /**
     * Creates a copy of a set of connection info.
     * @param info The info to copy.
     */
    public DBConnectionInfo(DBConnectionInfo info) {
        this.vendor = info.vendor;
        this.host = info.host;
        this.port = info.port;
        this.databaseName = info.databaseName;
        this.schemaName = info.schemaName;
        this.username = info.username;
        this.password = info.password;
        this.driverLocation = info.driverLocation;
        this.driverName = info.driverName;
    }

    public String getVendor() {
        return vendor;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverLocation() {
        return driverLocation;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Returns the JDBC URL of the database, e.g. jdbc:postgresql://127.0.0.1:5432/ddcm_configuration.
     * For an unknown vendor the URL is empty, and no driver accepts it.
     * @return the JDBC URL.
     */
    @Override
    public String toString() {
        if ("MySQL".equals(vendor)) {
            return "jdbc:mysql://" + host + ":" + port + "/" + databaseName;
        } else if ("PostGreSQL".equals(vendor)) {
            return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName;
        } else if ("Oracle".equals(vendor)) {
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + databaseName;
        } else if ("SQLServer".equals(vendor)) {
            return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + databaseName;
        } else {
            return "";
        }
    }
}
