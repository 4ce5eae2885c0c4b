/*
 * Builds database access from XML binder files and writes single rows. getBinder uses JAXB to
 * unmarshal the file picked by a connection type constant, and getConnection and getVendor derive
 * a connection or a vendor name from that binder. The two record helpers build INSERT and UPDATE
 * statements from a sorted map of column values, escape names with a vendor-aware SQLGenerator,
 * bind the values in the map's key order, and close the statement when done. insertSingleRecord
 * looks up the table's Signature in SchemaManager to choose which generated key to return.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.PreparedDMLGenerator;
import be.dradenia.telin.database.sql.SQLGenerator;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.managers.SchemaManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Creates database binders and connections from the configuration files.
 * 
 */
public class ConnectionManager {
    
    /**
     * Type codes accepted by getBinder and ConnectionCache; each selects one binder file under
     * cfg.
     */
    public static final int CONFIG_CONNECTION = 1;
    public static final int OUTPUT_CONNECTION = 2;
    public static final int WAREHOUSE_CONNECTION = 3;
    
    /**
     * Returns null, after logging any SQLException, when the binder cannot be read or the
     * connection cannot be opened, so callers must check the result.
     */
    public static Connection getConnection(int connectionType){
        try {
            DBBinder binder = getBinder(connectionType);
            if (binder == null) {
                return null;
            }
            return binder.getConnection("utf-8");
        } catch (SQLException ex) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Unlike getConnection, this has no null check: if the binder file cannot be unmarshalled, the
     * chained call throws a NullPointerException.
     */
    public static String getVendor(int connectionType){
        return getBinder(connectionType).getConnectionInfo().getVendor();
    }
       
    /**
     * Each call creates a new JAXB context and reads the file again, so nothing is cached here.
     * The paths are relative to the process working directory.
     */
    public static DBBinder getBinder(int connectionType){
        try {
            JAXBContext jc = JAXBContext.newInstance("be.dradenia.telin");

            Unmarshaller u = jc.createUnmarshaller();
            
            switch(connectionType){
                case CONFIG_CONNECTION: return (DBBinder) u.unmarshal(new File("cfg/db-binder-configuration.xml"));
                case OUTPUT_CONNECTION: return (DBBinder) u.unmarshal(new File("cfg/db-binder-output.xml"));
                case WAREHOUSE_CONNECTION: return (DBBinder) u.unmarshal(new File("cfg/db-binder-warehouse.xml"));
                // Unknown type codes fall back to the configuration binder, so for example 0
                // behaves like CONFIG_CONNECTION.
                default: return (DBBinder) u.unmarshal(new File("cfg/db-binder-configuration.xml"));
            } 
        } catch (JAXBException ex) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Inserts one row and returns the first key-column value the driver reports as a generated
     * key, or null when no generated key row comes back.
     */
    public static Comparable insertSingleRecord(Connection conn, String intoTable, SortedMap<String, Object> values, String vendor) throws SQLException {
        SQLGenerator generator = new SQLGenerator();
        generator.setVendor(vendor);
        String attributeString = "";
        String questionmarkString = "";
        // For values {a=1, b=2} this loop yields the escaped column list a,b and the placeholders
        // ?,?. Because the map is sorted, the binding loop below visits the keys in the same
        // order.
        for (String attributename : values.keySet()) {
            if (attributeString.isEmpty() == false) {
                attributeString = attributeString + ",";
                questionmarkString = questionmarkString + ",";
            }
            attributeString = attributeString + generator.escapeName(attributename);
            questionmarkString = questionmarkString + "?";
        }
        PreparedStatement ps;
        // An empty map cannot produce a column list, so the DEFAULT VALUES form is used instead.
        if(!values.isEmpty())
            ps = conn.prepareStatement("INSERT INTO " + intoTable + " (" + attributeString + ") VALUES (" + questionmarkString + ")",
                                                   Statement.RETURN_GENERATED_KEYS);
        else
            ps = conn.prepareStatement("INSERT INTO " + intoTable + " DEFAULT VALUES",
                                                   Statement.RETURN_GENERATED_KEYS);
        // The finally block closes the statement on the return paths and on any SQLException.
        try {
        int i = 1;
        for (String attributename : values.keySet()) {
            Object value = values.get(attributename);
            PreparedDMLGenerator.setParameter(ps, i++, value);
        }

        ps.execute();
        ResultSet keys = ps.getGeneratedKeys();
        // The signature is looked up under the table name exactly as passed in. A table unknown to
        // SchemaManager gives null here, which throws as soon as a generated key row is read.
        Signature sig = SchemaManager.sharedInstance().getAllSignaturesByName().get(intoTable);
        while (keys.next()) {        
            // Key columns are tried in signature order. If reading one from the key row throws,
            // the stack trace is printed and the next key column is tried.
            for (String string : sig.getAttributeNames()) {
                if (sig.isKeyAttribute(string)) {
                    try{
                        return (Comparable)keys.getObject(string);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }                
            }                    
        }
        
        return null;
        } finally {
            ps.close();
        }
    }

    /**
     * Updates the row whose pk_column equals the object's primary key. Unlike in the insert, the
     * table name is escaped here too.
     */
    public static void updateSingleRecord(Connection conn, String intoTable, SortedMap<String, Object> values, DatabaseObject object, String pk_column, String vendor) throws SQLException {
        SQLGenerator generator = new SQLGenerator();
        generator.setVendor(vendor);
        String attributeString = "";
        for (String attributename : values.keySet()) {
            if (attributeString.isEmpty() == false) {
                attributeString = attributeString + ",";
            }
            // For values {a, b} and pk_column id, this produces SET a = ?,b = ? WHERE id = ?, with
            // each name escaped.
            attributeString = attributeString + generator.escapeName(attributename) + " = ?";            
        }
        PreparedStatement ps = conn.prepareStatement("UPDATE " + generator.escapeName(intoTable) + " SET " + attributeString + " WHERE " + generator.escapeName(pk_column) + " = ?;");
        try {

        int i = 1;
        for (String attributename : values.keySet()) {
            Object value = values.get(attributename);
            PreparedDMLGenerator.setParameter(ps, i++, value);
        }
        // The primary key binds to the last placeholder, at index values.size() + 1.
        PreparedDMLGenerator.setParameter(ps, i++, object.getPrimaryKey());
        
        ps.execute();
        } finally {
            ps.close();
        }
    }
    
}
