package be.dradenia.telin.database;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * A singleton class for managing various proxies for databases at once.
 */
public class DatabaseManager {
    /**
     * The shared instance of the database manager.
     */
    private static DatabaseManager sharedInstance;
    
    /**
     * A map of database identifiers to database proxies.
     */
    private final Map<Integer, DatabaseProxy> databases;
    
    /**
     * Creates the database manager.
     */
    private DatabaseManager() {
        this.databases = new HashMap<>();
    }
    
    /**
     * Fetches the shared instance of the database manager.
     * @return The shared instance of the database manager.
     */
    public static DatabaseManager sharedInstance() {
        // Created on the first call; the check and the assignment are not synchronized.
        if(sharedInstance == null) {
            sharedInstance = new DatabaseManager();
        }
        
        return sharedInstance;
    }
    
    /**
     * Registers a database using a binder file.
     * This assumes that the class that is to be marshalled, is in 'be.dradenia.telin'.
     * @param id The identifier to use for the database.
     * @param info The binder file.
     * @return The database proxy for the database.
     * @throws JAXBException 
     */
    public DatabaseProxy registerDatabase(int id, File info) throws JAXBException {
        // The fixed context path must list the root class through an ObjectFactory or jaxb.index
        // in that package.
        return registerDatabase(id, "be.dradenia.telin", info);
    }
        
    /**
     * Registers a database using a binder file.
     * @param id The identifier to use for the database.
     * @param indexURL The path (in dot notation) of the XML root element class.
     * @param info The binder file.
     * @return The database proxy for the database.
     * @throws JAXBException 
     */
    public DatabaseProxy registerDatabase(int id, String indexURL, File info) throws JAXBException {
        // indexURL is a JAXB context path: package names, separated by colons, each holding an
        // ObjectFactory or jaxb.index.
        JAXBContext context = JAXBContext.newInstance(indexURL);
        Unmarshaller unmarshaller =  context.createUnmarshaller();
        // The cast throws ClassCastException if the file's root element does not unmarshal to a
        // DBBinder.
        DBBinder binder = (DBBinder) unmarshaller.unmarshal(info);
        // Registering an existing id replaces the earlier proxy; that proxy's cached connections
        // are not closed here.
        databases.put(id, new DatabaseProxy(binder));
        
        return databases.get(id);
    }
    
    /**
     * Fetches a database proxy given its identifier, if it can be found.
     * @param id
     * @return The database proxy, or null if it was not found.
     */
    public DatabaseProxy getDatabase(int id) {
        // Returns null for an id that was never registered.
        return databases.get(id);
    }
}
