package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.DBConnectionInfo;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A compiler that can run queries on a database.
 */
public class ConstraintCompiler {
    
    /**
     * Information about the connection to execute the queries on.
     */
    protected DBConnectionInfo cInfo;
    
    /**
     * Null or an opened connection.
     */
    protected Connection connection;
    
    /**
     * Creates a constraint compiler and opens a connection if connection information is given.
     * @param cInfo The information about the connection to use.
     */
    public ConstraintCompiler(DBConnectionInfo cInfo) {
        this.cInfo = cInfo;
        // With null info no connection is opened, and executeQuery returns null for every query.
        if(this.cInfo != null) {
            try {
                // Each compiler builds its own binder, which registers the driver with
                // DriverManager again. Only the connection is kept, and close() closes it.
                DBBinder binder = new DBBinder(this.cInfo);
                this.connection = binder.getConnection("UTF8");
            } catch (MalformedURLException ex) {
                // Every failure below is only logged and leaves connection null.
                Logger.getLogger(ConstraintCompiler.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {  
                Logger.getLogger(ConstraintCompiler.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(ConstraintCompiler.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(ConstraintCompiler.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SQLException ex) {
                Logger.getLogger(ConstraintCompiler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Executes a `SELECT ...` like statement.
     * Note that this only works on systems with `ResultSet`s.
     * @param query
     * @return The result set, or null if there is no connection.
     * @throws SQLException 
     */
    public ResultSet executeQuery(String query) throws SQLException { 
        if(this.connection != null) {
            // The statement stays open with its result set until the caller closes them or close()
            // closes the connection.
            Statement stmt = this.connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(query);
            return resultSet;
        }
        
        return null;
    }
    
    /**
     * Fetches the connection information for this compiler.
     * @return the cInfo
     */
    public DBConnectionInfo getcInfo() {
        return cInfo;
    }

    /**
     * Sets the connection information for this compiler.
     * @param cInfo the cInfo to set
     */
    public void setcInfo(DBConnectionInfo cInfo) {
        // Changing the info does not reopen the connection; it only changes the vendor that
        // constraints use for SQL generation.
        this.cInfo = cInfo;
    }
    
    /**
     * Closes the compiler's connection.
     * @throws SQLException 
     */
    public void close() throws SQLException {
        // Does nothing when no connection was opened.
        if(this.connection != null)
            this.connection.close();
    }
}
