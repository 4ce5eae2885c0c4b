/*
 * Holds a target vendor name and returns the given Schema as the same object, whether or not a
 * vendor is set.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.operator.Transformator;

public class SchemaMigrator extends Transformator<Schema, Schema>{

    /**
     * This is read only by transform, where null selects the first branch.
     */
    private String targetVendor;
    
    @Override
    public Schema transform(Schema sourceSchema) {
        if(targetVendor == null){
            return sourceSchema;
        }
        else{
            return sourceSchema;
        }
    }

    public String getTargetVendor() {
        return targetVendor;
    }

    public void setTargetVendor(String targetVendor) {
        this.targetVendor = targetVendor;
    }
    
    
}
