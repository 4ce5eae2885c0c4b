/*
 * Holds one lazily opened JDBC connection per connection type in a single process-wide instance.
 * getConnectionForType asks ConnectionManager for a connection only the first time a type is
 * requested and returns the stored one on every later call. closeConnections closes all stored
 * connections.
 */
package be.dradenia.telin.tools.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains a cache of database connections. Useful for fetchers.
 *
 */
public class ConnectionCache {
    
    private static ConnectionCache sharedInstance;    
    
    /**
     * A hashmap with the connections per type. 
     */
    private final Map<Integer,Connection> cache = new HashMap<>();
    
    private ConnectionCache(){
    }
    
    public static ConnectionCache sharedInstance(){
        if(sharedInstance==null){
            sharedInstance = new ConnectionCache();
        }
        return sharedInstance;
    }

    /**
     * A failed open is cached too, because the key is checked rather than the value:
     * ConnectionManager returns null on failure, that null is stored, and later calls for the type
     * return null without retrying.
     */
    public Connection getConnectionForType(int type) {
        if(!cache.containsKey(type)){
            cache.put(type, ConnectionManager.getConnection(type));
        }
        return cache.get(type);
    }
    
    /**
     * Entries stay in the map after closing, so later lookups return the same, now closed,
     * connection objects. A SQLException on one connection is logged and the loop carries on with
     * the rest.
     */
    public void closeConnections(){
        for(Connection connection: cache.values()){
            try {
                if(connection != null){
                    connection.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(ConnectionCache.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
