package be.dradenia.telin.database;

import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A proxy for a single database.
 * The proxy keeps an internal representation of the schema of the database and it has managers to do searching and inserting.
 */
public class DatabaseProxy {
    /**
     * The binder used to connect to the database.
     */
    private final DBBinder binder;
    
    /**
     * The representation of the database schema.
     */
    private Schema schema;
    
    /**
     * A map of signature names to managers.
     */
    private final Map<String, SignatureManager> managersByTable;
    
    /**
     * A map of signatures to managers.
     */
    private final Map<Signature, SignatureManager> managersBySignature;
    
    /**
     * Creates a new database proxy.
     * @param binder The binder to use.
     */
    public DatabaseProxy(DBBinder binder) {
        this.binder = binder;
        // Caching is forced on whatever the binder's setting, so all signature managers share one
        // connection per encoding.
        this.binder.setCached(true);
        this.managersByTable = new HashMap<>();
        this.managersBySignature = new HashMap<>();
    }
    
    /**
     * Fetches the database schema, building it and the signature managers on first use.
     * @return The representation of the database schema.
     */
    public Schema getSchema() {
        // Built once, on first call, together with the managers; later calls return the same
        // schema.
        if(schema == null) {
            try {
                schema = new Schematizer().schematize(this.binder.getConnectionInfo());
                
                for(Signature signature : schema.getSignatures()) {
                    // Every manager gets the same binder and therefore the same cached
                    // connections.
                    SignatureManager signatureManager = new SignatureManager(signature, this.binder);
                    this.managersBySignature.put(signature, signatureManager);
                    // A later signature with the same name replaces the earlier one in this map.
                    this.managersByTable.put(signature.getName(), signatureManager);
                }
            } catch (SQLException | MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(DatabaseProxy.class.getName()).log(Level.SEVERE, null, ex);
                // Any failure to build the schema is logged and ends the JVM with status 1, so
                // this method never returns a half-built schema.
                System.exit(1);
            }
        }
        
        return this.schema;
    }
}
