/*
 * Command-line job that fills in missing coordinates in the output database. It first reads the
 * lookup key columns per table from the configuration database. It then walks every table of the
 * output schema and, for each table whose GeocoderTransformator reports geo coordinates, selects
 * rows missing latitude or longitude or having both at 0.0. Each row is geocoded on a copy.
 * Changed rows whose lookup key passes the updater's check are cut down to key, coordinate and
 * DDCM flag columns and loaded through DDCMUpdater. The counts of changed and stored rows are
 * printed for each table.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.ComplexObjectManipulator;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.database.sql.conditions.SQLConditionConjunction;
import be.dradenia.telin.database.sql.conditions.UnarySQLCondition;
import be.dradenia.telin.datastructure.ComplexObject;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeoCoderMain {
    
    public static void main(String[] args) throws SQLException{

        ///// PHASE 1: Reading metadata from the configuration database
        
        //Instantiate the binders and the code generator for the output database
        final DBBinder outputBinder = ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION);
        // Both binders come from the cfg XML files; if the output binder cannot be read, the
        // vendor lookup on the next lines throws.
        final DBBinder configurationBinder = ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION);
        final DMLGenerator outputCodeGenerator = new DMLGenerator();
        outputCodeGenerator.setVendor(outputBinder.getConnectionInfo().getVendor());
        
        //Instantiate the schematizer without looking for missing references
        final Schematizer schematizer = new Schematizer();
        schematizer.setFindMissingReferences(false);
        
        //Read the lookup keys per table from the configuration database
        Map<String,ArrayList<String>> mapOfLookupKeys = findLookupKeys(configurationBinder);
                
        ///// PHASE 2: GEO-CODING
        
        //FOR EACH hopefully geocodable table
        //Instantiate the schematizer on the output database (= schematic modeling of the output database)...
        try {
            Schema schema = schematizer.schematize(outputBinder.getConnectionInfo());

            for(Signature signature:schema.getSignatures()){
                //If it is a geocodable table...
                final GeocoderTransformator transformator = new GeocoderTransformator(configurationBinder, signature);
                // A new transformator is built for each table, and tables without geo coordinates
                // are skipped.
                if(!transformator.hasGeoCoordinates())
                    continue;
                
                //Collect all records that do not have coordinates
                final List<SQLConditionConjunction> whereClause = new ArrayList<>();
                // The where list holds three conjunctions: latitude null; longitude null; and
                // latitude and longitude both 0.0, where the last needs both conditions together.
                SQLConditionConjunction conjunction1 = new SQLConditionConjunction(new ArrayList<>());
                SQLConditionConjunction conjunction2 = new SQLConditionConjunction(new ArrayList<>());
                SQLConditionConjunction conjunction3 = new SQLConditionConjunction(new ArrayList<>());
                conjunction1.getListOfConditions().add(new UnarySQLCondition(transformator.getLatitudeAttribute(), "=", null));
                conjunction2.getListOfConditions().add(new UnarySQLCondition(transformator.getLongitudeAttribute(), "=", null));
                conjunction3.getListOfConditions().add(new UnarySQLCondition(transformator.getLatitudeAttribute(), "=", 0.0));
                conjunction3.getListOfConditions().add(new UnarySQLCondition(transformator.getLongitudeAttribute(), "=", 0.0));
                whereClause.add(conjunction1);
                whereClause.add(conjunction2);
                whereClause.add(conjunction3);
                String sql = outputCodeGenerator.generateSelectFromWhereCode(null, signature.getName(), whereClause);
                ComplexObjectFetcher fetcher = new ComplexObjectFetcher(sql,outputBinder);
                List<ComplexObject> listOfObjects = fetcher.fetch();
                System.out.println("Found "+listOfObjects.size()+" objects in table "+signature.getName()+" to geocode");
                
                //Geocode them
                DDCMUpdater updater = new DDCMUpdater(outputBinder, signature,mapOfLookupKeys.get(signature.getName()));
                int modified = 0;
                int stored = 0;
                // Rows are handled one at a time; an exception while checking or storing one row
                // is printed, and the loop moves on to the next row.
                for(ComplexObject o:listOfObjects){
                    // The transformator changes the record in place, so it gets a copy and o
                    // stays the original to compare with.
                    ComplexObject geocoded = transformator.transform((ComplexObject) o.clone());
                    // modified counts every row the geocoder changed, whether or not it is stored,
                    // so it can exceed stored.
                    if(!geocoded.equals(o))
                        modified++;
                    
                    try{
                        ComplexObject lookupKeyValues = ComplexObjectManipulator.project(geocoded, mapOfLookupKeys.get(signature.getName()));
                        // Only changed rows are stored, and only when lookupValueCheck accepts
                        // their lookup key values.
                        if(updater.lookupValueCheck(lookupKeyValues) && !geocoded.equals(o)){
                            //Create projection
                            final Set<String> projection = new HashSet<>();                            
                            projection.addAll(mapOfLookupKeys.get(signature.getName()));
                            projection.add(transformator.getLongitudeAttribute());
                            projection.add(transformator.getLatitudeAttribute());
                            projection.add(DDCMUpdater.DDCM_IS_REJECTED);
                            projection.add(DDCMUpdater.DDCM_NEEDS_REVIEW);

                            ComplexObject toStore = ComplexObjectManipulator.project(geocoded, projection);
                            
                            // load returns without writing when the stored record is rejected, yet
                            // stored is still incremented.
                            updater.load(toStore);                   
                            stored++;  
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }                    
                }                
                System.out.println("Succesfully geocoded "+modified+" objects.");
                System.out.println("Succesfully stored "+stored+" objects in table "+signature.getName());
                
            }
            
        } catch (MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(GeoCoderMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
    }

    /**
     * Maps each table name to its lookup key columns, using the metadata_attributes rows of the
     * ddcm_output database that are flagged as part of the lookup key. Columns are appended in
     * fetch order, so rows (t, a) and (t, b) give t → [a, b].
     */
    private static Map<String,ArrayList<String>> findLookupKeys(DBBinder configurationBinder) {
        final DMLGenerator configurationCodeGenerator = new DMLGenerator();
        configurationCodeGenerator.setVendor(configurationBinder.getConnectionInfo().getVendor());
        final Set<String> projection = new HashSet<>();
        projection.add("table_name");
        projection.add("attribute_name");
        final Map<String,Object> equiConditions = new HashMap<>();
        equiConditions.put("database_name", "ddcm_output");
        equiConditions.put("is_part_of_lookup_key", true);
        String sql = configurationCodeGenerator.generateSelectFromWhereCode(projection, "metadata_attributes", equiConditions);
        ComplexObjectFetcher fetcher = new ComplexObjectFetcher(sql,configurationBinder);
        List<ComplexObject> listOfObjects = fetcher.fetch();
        Map<String,ArrayList<String>> mapOfLookupKeys = new HashMap<>();
        for(ComplexObject o:listOfObjects){
            final String tableName = (String)o.get("table_name");
            final String attributeName = (String)o.get("attribute_name");
            if(!mapOfLookupKeys.containsKey(tableName))
                mapOfLookupKeys.put(tableName, new ArrayList<String>());
            mapOfLookupKeys.get(tableName).add(attributeName);
        }
        return mapOfLookupKeys;
    }
    
}
