/*
 * Acts as the root record of a configuration's extraction tree, bound to XML as "RootDataNode"
 * with only annotated members mapped. Because it is not a true record, ConfigurationPageExtractor
 * skips key and attribute extraction on it and goes straight to filtering, child records and
 * links. print() walks the nested records depth-first for diagnostics.
 */
package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.extraction.AttributeData;
import be.dradenia.telin.tools.extraction.RecordData;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "RootDataNode")
@XmlRootElement(name = "RootDataNode")
public class ConfigurationData extends RecordData {
    
   
    public ConfigurationData(String table) {
        // Passes a fixed label as the key column and null as the parent record, so this data has
        // no enclosing record.
        super(table, "<config has no lookup key>", null);
    }
    
    @Override
    public boolean isTrueRecord() {
        // Returning false makes ConfigurationPageExtractor.handleRecord skip the key and attribute
        // steps for this record.
        return false;
    }
        
    @Override
    public boolean requestCheckDone() {
        printDebug(0, true);
        // printDebug runs before the check, so the tree state is dumped even when the check
        // reports not done; checkDone's result is returned unchanged.
        boolean done = checkDone();
        
        return done;
    }
    
    public synchronized void print() {
        System.out.println("Configuration: " + getTable());
        
        handleRecord(this, 0);
    }
    
    /**
     * Visits one-to-one and one-to-many attributes at the current depth, then recurses into
     * one-to-one and then one-to-many child records at depth + 1, and ends with a separator line
     * for this level.
     */
    private void handleRecord(RecordData recData, int depth) {
        for (Map.Entry<String, AttributeData> entry : recData.getOneToOneAttributes().entrySet()) {
            print(depth, "1-to-1 attribute: " + entry.getKey() + " - " + entry.getValue() );
        }
        
        for (Map.Entry<String, List<AttributeData>> entry : recData.getOneToManyAttributes().entrySet()) {
            print(depth, "1-to-N attribute: " + entry.getKey() + " - " + entry.getValue() );
        }
        
        for (RecordData recordData : recData.getOneToOneRecords().values()) {
            handleRecord(recordData, depth + 1);
        }
        
        for (List<RecordData> list : recData.getOneToManyRecords().values()) {
            for (RecordData recordData : list) {
                handleRecord(recordData, depth + 1);
            }
        }        
        
        print(depth, "-----");
    }
        
    private void print(int depth, String text) {
    }    
      
  
}
