/*
 * A record of a relation table. Its text form lists, for each column of each reference, the
 * referenced table, the stored key and the referenced record found through that table's manager,
 * followed by the review flag.
 */
package be.dradenia.telin.tools.database.relations;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.exceptions.MissingRecordException;

import java.util.Map;

public class RelationObject extends DatabaseObject {
   
    public RelationObject(String table) {
        super(table);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTable());
        sb.append(":: ");
        // The relation signature is found by this object's table name, so the table must be one of
        // SchemaManager's relation tables.
        Signature relationTable = SchemaManager.sharedInstance().getRelationSignaturesMap().get(getTable());                
        for (Reference reference: relationTable.getReferences()) {
            for (Map.Entry<String, String> entry: reference.entrySet()) {
                // If the referenced record is missing, the message goes to standard error. The
                // text already appended stays in the builder, leaving a piece such as "col->table:
                // 5=" with no comma.
                try {
                    sb.append(entry.getKey());
                    sb.append("->");
                    sb.append(reference.getReferenced().getName());
                    sb.append(": ");
                    sb.append(getFields().get(entry.getKey()));
                    sb.append("=");
                    // The stored column value is used as the key to fetch the referenced record
                    // from the manager of the referenced table.
                    sb.append(DatabaseObjectManagerRepository.sharedInstance().getManagerByName(reference.getReferenced().getName()).getObjectForKey((Comparable) getFields().get(entry.getKey())));
                    sb.append(", ");
                } catch (MissingRecordException ex) {
                    System.err.println("MissingRecordException caught trying to print relation object: " + ex.getMessage());            
                }
            }            
        }                
        // The review flag closes the text, giving output such as "rel:: a->t: 5=x,  (true) ".
        sb.append(" (");
        sb.append(isNeedsReview());
        sb.append(") ");
        return sb.toString();
    }
    
    
    
}
