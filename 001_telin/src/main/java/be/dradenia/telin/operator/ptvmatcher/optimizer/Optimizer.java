package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.util.List;

/**
 * The main abstract class for each optimizer.
 * 
 */
public abstract class Optimizer {
    
    /**
     * Deduplicate the source gotten from the importer.
     * @param importer the importer object that imports the source
     * @return a list of couples, representing the maybe matching couples from the source
     */
    public abstract List<ObjectCouple<ComplexObject>> deduplicate(SourceObjectImporter importer);

    /**
     * Link two sources together.
     * @param primaryImporter the importer object that imports the primary source
     * @param secondaryImporter the importer object that imports the source to link with
     * @return a list of couples, representing the link between the two provided sources
     */
    public abstract List<ObjectCouple<ComplexObject>> link(SourceObjectImporter primaryImporter, SourceObjectImporter secondaryImporter);

    /**
     * Lookup an object in the database.
     * @param primaryImporter the importer object that imports the primary source
     * @param lookupObject the complex object to lookup
     * @return a list of couples, representing the possible matches for the provided object
     */
    public abstract List<ObjectCouple<ComplexObject>> lookup(SourceObjectImporter primaryImporter, ComplexObject lookupObject);
    
}
