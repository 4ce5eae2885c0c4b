/*
 * Lazily builds one RelationManager for each relation table known to SchemaManager, keyed by table
 * name, and shares that map through a single instance.
 */
package be.dradenia.telin.tools.database.relations;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.tools.database.managers.SchemaManager;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;

public class RelationManagerRepository {

    private static RelationManagerRepository sharedInstance;
    private final Map<String, RelationManager> relationManagers = new HashMap<String, RelationManager>();

    /**
     * The schema is read once, on first use, so relation tables added to the schema afterwards get
     * no manager.
     */
    private RelationManagerRepository() {
        // Init all the relation managers
        ObservableList<Signature> relationSignatures = SchemaManager.sharedInstance().getRelationSignatures();
        for (Signature relationTable : relationSignatures) {
            relationManagers.put(relationTable.getName(), new RelationManager(relationTable.getName()));
            System.out.println("Managing relations: " + relationTable.getName());
        }


    }

    /**
     * Created on the first call. Later calls return the same instance, and its managers with it.
     */
    public static RelationManagerRepository sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new RelationManagerRepository();
        }
        return sharedInstance;
    }

    public Map<String, RelationManager> getRelationManagers() {
        // The live map is returned, not a copy, so changes made by callers are seen by everyone.
        return relationManagers;
    }
    
    
}
