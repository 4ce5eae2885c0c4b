package be.dradenia.telin.database;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A binder class that is able to load and register a JDBC driver and fetch connection objects for a given encoding.
 * By default, connections are cached.
 * @see DBConnectionInfo
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "", propOrder = {"connectionInfo"})
@XmlRootElement(name = "DBBinder")
public class DBBinder {

    /**
     * A map that maps encodings to connections.
     */
    private Map<String, Connection> connectionsByEncoding = new HashMap<>();

    /**
     * The connection info used by this binder.
     */
    private DBConnectionInfo connectionInfo;

    /**
     * Whether this binder caches the connection objects.
     */
    private boolean cached;

    /**
     * Creates a default binder.
     */
    public DBBinder() {
    }

    /**
     * Creates a new binder from an existing binder by copying it.
     * @param binder The binder to copy.
     * @throws MalformedURLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SQLException 
     * @see DBConnectionInfo#DBConnectionInfo(be.dradenia.telin.database.DBConnectionInfo)
     * @see DBBinder#DBBinder(be.dradenia.telin.database.DBConnectionInfo)
     */
    public DBBinder(DBBinder binder) throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        // Builds a new DBConnectionInfo from the other binder's info and passes it on, so the
        // driver is loaded again for this binder.
        this(new DBConnectionInfo(binder.getConnectionInfo()));
    }
    
        /**
     * Creates a new binder from a given set of connection info.
     * In addition, the driver is loaded.
     * @param connectionInfo The connection to use.
     * @throws MalformedURLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SQLException 
     * @see DBBinder#loadDriver(java.lang.String, java.lang.String) 
     */
    public DBBinder(DBConnectionInfo connectionInfo) throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        // Delegates to the two-argument constructor, which creates the cache map and loads the
        // driver.
        this(connectionInfo, true);
    }

    /**
     * Creates a new binder from a given set of connection info.
     * In addition, the driver is loaded.
     * @param connectionInfo The connection to use.
     * @param cached Whether the connections are cached.
     * @throws MalformedURLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SQLException 
     * @see DBBinder#loadDriver(java.lang.String, java.lang.String) 
     */
    public DBBinder(DBConnectionInfo connectionInfo, boolean cached) throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        this.connectionsByEncoding = new HashMap<>();
        this.cached = cached;
        
        // Set before the driver loads; if loading throws, construction fails and no binder is
        // returned.
        this.connectionInfo = connectionInfo;
        loadDriver(connectionInfo.getDriverLocation(), connectionInfo.getDriverName());
    }
    
    /**
     * Loads a JDBC driver.
     * @param pathToJar The location of the JAR file that contains the class of the driver.
     * @param classname The driver's class.
     * @throws MalformedURLException 
     * @throws ClassNotFoundException 
     * @throws InstantiationException 
     * @throws IllegalAccessException
     * @throws  SQLException 
     */
    private void loadDriver(String pathToJar, String classname) throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        // Points at the root of the archive; for example "/opt/d.jar" becomes
        // "jar:file:/opt/d.jar!/".
        URL url = new URL("jar:file:" + pathToJar+"!/");
        
        // A separate loader lets the driver come from a JAR that is not on the class path.
        URLClassLoader loader = new URLClassLoader(new URL[] {url });
        Driver driver = (Driver) Class.forName (classname, true, loader).newInstance ();
        // DriverManager hands out only drivers whose class the caller's loader can see, which a
        // URLClassLoader class is not, so the driver is registered through DriverProxy.
        DriverManager.registerDriver(new DriverProxy(driver));
    }

    /**
     * Fetches a connection using the binder.
     * If connections are cached, they may have to be constructed using this method.
     * @param encoding The encoding of the connection.
     * @return A connection object that has the expected properties.
     * @throws SQLException 
     */
    public Connection getConnection(String encoding) throws SQLException {
        // Uncached mode opens a new connection on every call, and the caller owns and closes it.
        if(!this.cached) {
            Properties props = new Properties();
            props.setProperty("user", this.connectionInfo.getUsername());
            props.setProperty("password", this.connectionInfo.getPassword());
            // "charSet" is a driver-specific key that passes the requested encoding to the driver.
            props.setProperty("charSet", encoding);
            final Connection connection = DriverManager.getConnection(this.connectionInfo.toString(), props);
            
            // The vendor match is exact and case-sensitive, and the search path is set only for a
            // non-empty schema name; other connections keep the default schema.
            if(this.connectionInfo.getVendor().equals("PostGreSQL") && this.connectionInfo.getSchemaName() != null && !this.connectionInfo.getSchemaName().isEmpty()) {
                try (PreparedStatement ps = connection.prepareStatement("set search_path to "+this.connectionInfo.getSchemaName())) {
                    ps.execute();
                }
            }
            
            return connection;
        } else {
            // Cached mode keeps one connection per encoding, opened on first request and shared by
            // every later caller; callers must not close it.
            if(!this.connectionsByEncoding.containsKey(encoding)) {
                Properties props = new Properties();
                props.setProperty("user", this.connectionInfo.getUsername());
                props.setProperty("password", this.connectionInfo.getPassword());
                props.setProperty("charSet", encoding);
                final Connection connection = DriverManager.getConnection(this.connectionInfo.toString(), props);

                if(this.connectionInfo.getVendor().equals("PostGreSQL") && this.connectionInfo.getSchemaName() != null && !this.connectionInfo.getSchemaName().isEmpty()) {
                    PreparedStatement ps = connection.prepareStatement("set search_path to "+this.connectionInfo.getSchemaName());
                    ps.execute();
                }
                
                this.connectionsByEncoding.put(encoding, connection);
            }

            return this.connectionsByEncoding.get(encoding);
        }
    }

    /**
     * Tries to fetch a connection object from the database management system.
     * @return The connection's list of warnings, or null if there was no warning emitted.
     * @throws SQLException 
     */
    public SQLWarning test() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", this.connectionInfo.getUsername());
        props.setProperty("password", this.connectionInfo.getPassword());
        
        // try-with-resources closes the connection even if getWarnings throws. No charSet or
        // search path is set, so this only tests the login.
        try (Connection conn = DriverManager.getConnection(this.connectionInfo.toString(), props)) {
            SQLWarning warning = conn.getWarnings();
            return warning;
        }
    }

    /**
     * Returns whether the connections of the binder are cached.
     * @return whether the connections of the binder are cached.
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Sets whether the binder should cache connections.
     * @param cached 
     * @see DBBinder#cached
     */
    public void setCached(boolean cached) {
        // Turning caching off closes and drops every cached connection, including ones already
        // handed out; a failed close is logged and the loop goes on.
        this.cached = cached;
        if(!this.cached) {
            for(Connection con : this.connectionsByEncoding.values()) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(DBBinder.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            // Emptied after closing so that a later cached call opens fresh connections.
            this.connectionsByEncoding.clear();
        }
    }
    
    /**
     * Returns the binder's connection info.
     * @return 
     */
    public DBConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Sets the binder's connection info.
     * @param connectionInfo 
     * @see DBBinder#connectionInfo
     */
    @XmlElement(name = "ConnectionInfo", required = true)
    public void setConnectionInfo(DBConnectionInfo connectionInfo) {
        // JAXB uses this setter for the ConnectionInfo element, so unmarshalling also loads the
        // driver. Load failures are only logged, and the info stays set even if no driver was
        // registered.
        this.connectionInfo = connectionInfo;
        try {
            loadDriver(connectionInfo.getDriverLocation(), connectionInfo.getDriverName());
        } catch (MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException ex) {
            Logger.getLogger(DBBinder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
