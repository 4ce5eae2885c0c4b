/*
 * Extends the lookup-based loader so that the review and rejection flags already stored for a
 * record decide how its new version is loaded. collectAttributes adds both flag columns to the
 * attributes the parent collects. load reads those flags from the parent's mapOfKeys entry for the
 * record's lookup key values before delegating to the parent, and afterwards copies the incoming
 * record's flags into that entry.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectLookupUpdater;
import be.dradenia.telin.database.data.ComplexObjectManipulator;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Lookup updater that takes the DDCM rejection and review flags of already stored records into account.
 *
 */
public class DDCMUpdater extends ComplexObjectLookupUpdater{

    public static final String DDCM_IS_REJECTED = "ddcm_is_rejected";
    public static final String DDCM_NEEDS_REVIEW = "ddcm_needs_review";

    /**
     * With an empty lookup key, load skips all flag handling and simply delegates to the parent.
     */
    public DDCMUpdater(DBBinder binder, Signature targetSignature) {
        this(binder, targetSignature, new ArrayList<String>());
    }
    
    public DDCMUpdater(DBBinder binder, Signature targetSignature, ArrayList<String> lookupKey) {
        super(binder, targetSignature, lookupKey);
    }

    @Override
    public void prepare() throws SQLException {
        super.prepare();
    }

    /**
     * For a record whose lookup key values are already cached there are three outcomes. A rejected
     * entry returns the stored primary key without loading. A reviewed entry whose incoming record
     * asks for review has that flag cleared before loading. Any other case falls through to a
     * normal load.
     */
    @Override
    public Comparable load(ComplexObject o) throws Exception {
        
        ComplexObject lookupKeyValues = null;
        if(lookupKey!=null && !lookupKey.isEmpty()){
            lookupKeyValues = ComplexObjectManipulator.project(o, lookupKey);
            if(super.mapOfKeys.containsKey(lookupKeyValues)){
                // The Boolean casts unbox, so a cached entry with a null flag throws a
                // NullPointerException.
                boolean ddcmIsRejected = (Boolean)super.mapOfKeys.get(lookupKeyValues).get(DDCM_IS_REJECTED);
                boolean ddcmNeedsReview = (Boolean)super.mapOfKeys.get(lookupKeyValues).get(DDCM_NEEDS_REVIEW);
                //Rejected records are never overwritten
                if(ddcmIsRejected){
                    return (Comparable)super.mapOfKeys.get(lookupKeyValues).get(primaryKey);
                }
                //A stored record that was already reviewed keeps its reviewed state
                else if(!ddcmNeedsReview && (Boolean)o.get(DDCM_NEEDS_REVIEW)){
                    o.put(DDCM_NEEDS_REVIEW, false);
                    Comparable key = super.load(o);
                    super.mapOfKeys.get(lookupKeyValues).put(DDCM_NEEDS_REVIEW, false);
                    return key;
                    
                }
            }
        }
        
        // Reached for lookup keys not yet cached, for stored records that still need review, and
        // for incoming records that do not ask for review.
        Comparable key = super.load(o);        
        
        //Keep the cached flags in line with the loaded record
        if(lookupKeyValues!=null){
            // If the parent's load left no entry under these lookup key values, get returns null
            // and this line throws. The values copied may be null if the record lacks the flags.
            super.mapOfKeys.get(lookupKeyValues).put(DDCM_NEEDS_REVIEW, o.get(DDCM_NEEDS_REVIEW));
            super.mapOfKeys.get(lookupKeyValues).put(DDCM_IS_REJECTED, o.get(DDCM_IS_REJECTED));
        }        
        
        return key;
    }
    
    @Override
    protected Set<String> collectAttributes(){
        // The flags are added to the set the parent returns, so that set must be mutable.
        Set<String> projection = super.collectAttributes();
        projection.add(DDCM_IS_REJECTED);
        projection.add(DDCM_NEEDS_REVIEW);
        return projection;
    }
    
}
