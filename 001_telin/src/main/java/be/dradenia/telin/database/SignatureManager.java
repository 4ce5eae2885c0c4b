package be.dradenia.telin.database;

import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.ComplexObjectInserter;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;

/**
 * A class for managing inserting and fetching data for a single signature.
 */
public class SignatureManager {
    /**
     * The signature managed by this signature manager.
     */
    private final Signature signature;
    
    /**
     * The binder used to connect to the database.
     */
    private final DBBinder binder;
    
    /**
     * The inserter that loads objects into the database.
     */
    private final ComplexObjectInserter inserter;
    
    /**
     * The fetcher that retrieves complex objects from the database.
     */
    private final ComplexObjectFetcher fetcher;
    
    /**
     * Creates a new signature manager for a given signature and binder.
     * @param signature The signature to manage.
     * @param binder The binder to use to connect to the database.
     */
    public SignatureManager(Signature signature, DBBinder binder) {
        this.signature = signature;
        this.binder = binder;
        // The inserter is tied to this signature; the fetcher is not and runs whatever SQL it is
        // given.
        this.inserter = new ComplexObjectInserter(binder, signature);
        // The fetcher does not manage its own connection: it opens one statement here, on the
        // binder that DatabaseProxy set to caching.
        this.fetcher = new ComplexObjectFetcher(binder, false);
    }
    
    /**
     * Inserts a complex object.
     * @param o The object to insert.
     * @return The primary key identifier of the complex object.
     * @throws Exception 
     */
    public Comparable insertValues(ComplexObject o) throws Exception {
        // Returns the key that the inserter reports for the loaded object.
        return this.inserter.load(o);
    }
    
    /**
     * Fetches the complex objects returned by the given query.
     * @param sql The query to run.
     * @return The fetched objects.
     */
    public ArrayList<ComplexObject> getObjects(String sql) {
        // The SQL is stored on the shared fetcher before fetching, so concurrent calls on one
        // manager can overwrite each other's query.
        this.fetcher.setSql(sql);
        return this.fetcher.fetch();
    }
}
