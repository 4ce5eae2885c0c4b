/*
 * Pairs a table name with one of its records; two pairs are equal when their table names match and
 * their records have equal primary keys.
 */
package be.dradenia.telin.tools.models;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.utilities.Binding;

public class TableAndRecord extends Binding<String, DatabaseObject> {
    public TableAndRecord(String first, DatabaseObject second) {
        super(first, second);
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof TableAndRecord) {
            TableAndRecord t = (TableAndRecord) o;
            return t.getFirst().equals(this.getFirst()) && t.getSecond().getPrimaryKey().equals(this.getSecond().getPrimaryKey());
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Every instance returns 7, so hashed collections put all pairs in one bucket and rely on
        // equals alone to tell them apart.
        int hash = 7;
        return hash;
    }
}
