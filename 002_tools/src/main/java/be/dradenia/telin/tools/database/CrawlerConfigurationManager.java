/*
 * Loads every crawler_config row once, when the single instance is first requested, and keeps one
 * CrawlerConfiguration per type in a map that the instance getters read. The static
 * fetchCrawlerConfigurationForType bypasses that map: it queries the database on each call with
 * its own fetcher and builds a fresh object.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the different crawler configurations and keeps them in memory per crawler type.
 * 
 */
public class CrawlerConfigurationManager {
    
    private static CrawlerConfigurationManager sharedInstance;
    
    private final Map<Integer,CrawlerConfiguration> crawlerConfigsPerType = new HashMap<>();

    /**
     * Both fetchers use the configuration binder. The static one is created when the class loads,
     * before any instance exists.
     */
    private final ComplexObjectFetcher fetcher = new ComplexObjectFetcher(ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION)); 
    private static final ComplexObjectFetcher staticFetcher = new ComplexObjectFetcher(ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION));
    
    private CrawlerConfigurationManager(){
        fetcher.setSql("select * from crawler_config");
        final ArrayList<ComplexObject> objects = fetcher.fetch();  
        // Columns are cast and unboxed directly, so a null frequency, type, dynamic or id value
        // throws. When two rows share a type, the one read last replaces the earlier one in the
        // map.
        for(ComplexObject o:objects){
            final int freq = (int)o.get("frequency");
            final int type = (int)o.get("type");
            final boolean dynamic = (boolean)o.get("dynamic");
            final long id = (long)o.get("crawler_config_id");
            final Calendar last_run = (Calendar)o.get("last_run");

            crawlerConfigsPerType.put(type, new CrawlerConfiguration(type,freq,last_run,dynamic,id));
        }
    }

    public static CrawlerConfigurationManager sharedInstance() {
        if(sharedInstance==null){
            sharedInstance = new CrawlerConfigurationManager();
        }
        return sharedInstance;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes are seen by every user of the
     * shared instance.
     */
    public Map<Integer,CrawlerConfiguration> getCrawlerConfigsPerType() {
        return crawlerConfigsPerType;
    }
    
    public CrawlerConfiguration getCrawlerConfigurationForType(final int type){
        return crawlerConfigsPerType.get(type);
    }

    /**
     * Queries the database on every call and bypasses the cached map. Exactly one row must match;
     * zero or several rows raise InvalidCrawlerTypeException. A null last_run stays null.
     */
    public static CrawlerConfiguration fetchCrawlerConfigurationForType(int type) throws InvalidCrawlerTypeException {
        staticFetcher.setSql("select * from crawler_config where type = "+type);
        final ArrayList<ComplexObject> objects = staticFetcher.fetch();  
        if(objects.size() == 1){
            final ComplexObject o = objects.get(0);
            final int freq = (int)o.get("frequency");
            final Calendar last_run = (Calendar)o.get("last_run");
            final boolean dynamic = (boolean)o.get("dynamic");
            final long id = (long)o.get("crawler_config_id");
            return new CrawlerConfiguration(type, freq, last_run, dynamic, id);
        }
        // The message includes the row count: 0 for a type with no row, 2 or more for a duplicated
        // type.
        throw new InvalidCrawlerTypeException("Type "+type+" is not a valid crawler configuration type. (fetched "+objects.size()+" records)");
    }
}
