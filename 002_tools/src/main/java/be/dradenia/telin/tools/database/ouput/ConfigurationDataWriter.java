/*
 * Writes extracted configuration data into the output database as rows, then links the stored rows
 * to each other through relation tables. writeObject turns the nested record tree into
 * RecordOutput groups and looks for an org unit whose URL host matches the data's source. It then
 * stores each group with storeGroup. storeGroup loads every row through
 * ComplexObjectUpdatersManager and recurses into child groups. For each pair of stored results it
 * asks SchemaManager for a relation table between their tables and loads one relation row whenever
 * such a table exists.
 */
package be.dradenia.telin.tools.database.ouput;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.managers.ComplexObjectUpdatersManager;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.extraction.AttributeData;
import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.extraction.configuration.ConfigurationData;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.utilities.Binding;
import be.dradenia.telin.tools.utilities.URLTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;

public class ConfigurationDataWriter {

    /**
     * Result for the org unit matched in writeObject, or null. It is set once per writeObject call
     * and read by every storeGroup call of that write, which recognises it by identity (==).
     */
    private StoreResult discoveredOrgUnit = null;        
    
    public void writeObject(ConfigurationData data) {
        List<RecordOutput> results = convertTopLevel(data);
        // Reset after conversion so that an org unit from a previous call is not reused when this
        // source matches none or cannot be parsed.
        discoveredOrgUnit = null;
        // First we need to know if this source refers any known org unit        
        try {
            String ddcm_source = data.getDdcm_source();
            URL ddcmSourceUrl = URLTools.makeURL(ddcm_source);
            ObservableList<OrgUnit> orgUnits = OrgUnitManager.sharedInstance().getData();
            URL orgUnitUrl;
            for (OrgUnit orgUnit: orgUnits) {
                // Org units without a URL are skipped. Only hosts are compared, so scheme, port
                // and path play no part, and the break keeps the first match in list order.
                if (orgUnit.getUrl() != null) {
                    orgUnitUrl = URLTools.makeURL(orgUnit.getUrl());
                    if (ddcmSourceUrl.getHost().equals(orgUnitUrl.getHost())) {
                        // needsReview is false, so the org unit alone never marks a relation for
                        // review.
                        discoveredOrgUnit = new StoreResult(OrgUnitManager.sharedInstance().getTable(), 
                                                            orgUnit.getPrimaryKey(), 
                                                            ddcm_source,
                                                            false);
                        break;
                    }
                }                
            }            
        } catch (MalformedURLException ex) {            
            // The catch sits outside the loop, so a malformed source URL or any malformed org unit
            // URL ends the search with no org unit. Writing still goes ahead.
            System.err.println("Could not convert " + data.getDdcm_source() + " to a valid url.");                
        }

        for (RecordOutput recordOutput: results) {
            try {
                // Each top-level group is stored on its own: an SQLException is logged and the
                // next group is still written, and the returned results are not used here.
                storeGroup(recordOutput);
            } catch (SQLException ex) {
                Logger.getLogger(ConfigurationDataWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }             
        System.out.println(">>>>>> ConfigurationDataWriter is finished writing data!");
    }

    /**
     * 
     * @return a list of Binding objects so we can then find relations between the 
     * parent RecordOutput and its children
     */
    private List<StoreResult> storeGroup(RecordOutput toSave) throws SQLException {        
        
        // localStoreResults holds only this group's own stored rows and is what gets returned, so
        // a parent sees its children's rows but not its grandchildren's. storeResults is the pool
        // for relations: the org unit, this group's rows, then the rows each child returns.
        List<StoreResult> localStoreResults = new ArrayList<StoreResult>();
        List<StoreResult> storeResults = new ArrayList<StoreResult>();
        
        if (discoveredOrgUnit != null) {
            storeResults.add(discoveredOrgUnit);
        }
        
        // For a rejected group no row is stored, its whole subtree is skipped and an empty list is
        // returned. Its storeResults then holds at most the org unit, so no relation is built.
        if (!toSave.isDdcm_is_rejected()) {
            
            for (Binding<String, ComplexObject> tableAndObjectBinding : toSave.getRows()) {                                
                try {
                    ComplexObject co = tableAndObjectBinding.getSecond();                    
                    // The review, rejection and source meta fields are written into the row object
                    // itself before it is loaded.
                    co.put("ddcm_needs_review", toSave.isDdcm_needs_review());
                    co.put("ddcm_is_rejected", toSave.isDdcm_is_rejected());                
                    // Set the source meta field
                    co.put("ddcm_source_type", "Manual Crawler");
                    co.put("ddcm_source", toSave.getDdcm_source());
                    // A row whose load returns a null key, or throws, is not recorded, so it takes
                    // part in no relation. The next row is still tried.
                    Comparable key = ComplexObjectUpdatersManager.sharedInstance().load(tableAndObjectBinding.getFirst(), co);
                    if (key != null) {                    
                        localStoreResults.add(new StoreResult(tableAndObjectBinding.getFirst(), key, toSave.getDdcm_source(), toSave.isDdcm_needs_review()));
                        System.out.println("Stored object to table: " + tableAndObjectBinding.getFirst() + " with pk: " + key);
                    } else {
                        System.err.println("Loading object " + tableAndObjectBinding.getFirst() + " returned key == null");
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ConfigurationDataWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            storeResults.addAll(localStoreResults);        

            // Children are stored, and their own relations built, before this group's relations
            // are searched.
            for (RecordOutput recordOutput: toSave.getChildren()) {
                storeResults.addAll(storeGroup(recordOutput));
            }        
        }
                
        // Relation finds...
        if (storeResults.size() > 1) {
            System.out.println("Finding relations...");
            // Here we find the relations            
            for (int i=0; i < storeResults.size() - 1; i++) {
                StoreResult r1 = storeResults.get(i);
                for (int j=i+1; j < storeResults.size(); j++) {
                    StoreResult r2 = storeResults.get(j);
                    // When present, the org unit is always at index 0, so it only ever appears as
                    // r1. This check links it only to rows stored directly by this group.
                    if (r1 == discoveredOrgUnit && !localStoreResults.contains(r2)) {
                        continue;
                    }
                    // A null result means no relation table joins the two tables, and the pair is
                    // skipped.
                    Signature relationSignatureForTables = SchemaManager.sharedInstance().getRelationSignatureForTables(r1.getFirst(), r2.getFirst());
                    if (relationSignatureForTables != null) {                    
                        ComplexObject relation = new ComplexObject();                    
                        for (String referencingAttribute: relationSignatureForTables.getReferencingAttributes()) {
                            // Each referencing column gets the key of whichever result's table it
                            // references. Columns that reference neither table are left unset.
                            if (relationSignatureForTables.getReferencedSignature(referencingAttribute).getName().equals(r1.getFirst())) {
                                relation.put(referencingAttribute, r1.getSecond());
                            } else if (relationSignatureForTables.getReferencedSignature(referencingAttribute).getName().equals(r2.getFirst())) {
                                relation.put(referencingAttribute, r2.getSecond());
                            }
                        }                                    

                        // Decide what to store as ddcm_needs_review
                        relation.put("ddcm_needs_review", r1.NeedsReview() || r2.NeedsReview());
                        // This is false whenever this line runs, because a rejected group never
                        // has more than one result to pair.
                        relation.put("ddcm_is_rejected", toSave.isDdcm_is_rejected());


                        // Set the source meta field
                        relation.put("ddcm_source_type", "Manual Crawler");


                        if (localStoreResults.contains(r1) && localStoreResults.contains(r2)) {
                            relation.put("ddcm_source", r2.getSourcePage());
                        } else if (!localStoreResults.contains(r1) && !localStoreResults.contains(r2)) {
                            relation.put("ddcm_source", r2.getSourcePage());
                        } else if (localStoreResults.contains(r1) && !localStoreResults.contains(r2)) {
                            relation.put("ddcm_source", r2.getSourcePage());
                        } else {
                            relation.put("ddcm_source", r1.getSourcePage());
                        }              
                                        
                        relation.put("ddcm_source", toSave.getDdcm_source());
                        try {
                            // A failed relation load is logged and the next pair continues. No key
                            // is kept for relation rows.
                            ComplexObjectUpdatersManager.sharedInstance().load(relationSignatureForTables.getName(), relation);                        
                            System.out.println("Stored relation: " + r1.getFirst() + " (" + r1.getSecond() + ") - " + r2.getFirst() + " (" + r2.getSecond() + ")");
                        } catch (Exception ex) {
                           Logger.getLogger(ConfigurationDataWriter.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }                
                }
            }
        }            
                
        return localStoreResults;
    }

    /**
     * Only the records nested in the top-level data become groups, one-to-one ones first, then
     * one-to-many ones. The top level's own attributes produce no rows here.
     */
    private List<RecordOutput> convertTopLevel(RecordData data) {
        List<RecordOutput> results = new ArrayList<RecordOutput>();
        // One-to-one records
        for (RecordData recordData: data.getOneToOneRecords().values()) {
            results.add(convertRecord(recordData));
        }        
        // One-to-many records
        for (ArrayList<RecordData> arrayList: data.getOneToManyRecords().values()) {
            for (RecordData recordData: arrayList) {
                results.add(convertRecord(recordData));
            }
        }
        return results;
    }
    
    /**
     * Recursively mirrors a RecordData tree as a RecordOutput tree, carrying over each record's
     * source and its review and rejection flags.
     */
    private RecordOutput convertRecord(RecordData data) {
                
        boolean needsReview = data.isNeedsReview();
        boolean isRejected = data.isRejected();
        
        RecordOutput _output = new RecordOutput(data.getDdcm_source(), needsReview, isRejected);
        
        // Init with simple one-to-one attributes            
        HashMap<String, ComplexObject> cache = new HashMap<String, ComplexObject>();
        // One-to-one attributes are merged into a single row per table. For example,
        // (person,name), (person,age) and (address,city) give two rows. A repeated column keeps
        // its first value and prints a warning.
        for (AttributeData attributeData: data.getOneToOneAttributes().values()) {
            if (!cache.containsKey(attributeData.getTable())) {
                cache.put(attributeData.getTable(), new ComplexObject());
            }                
            ComplexObject co = cache.get(attributeData.getTable());                
            if (!co.containsKey(attributeData.getColumn())) {
                co.put(attributeData.getColumn(), attributeData.getData());                
            } else {
                System.err.println("ConfigurationDataWriter::(WARNING)Complex object for table " + attributeData.getTable() + " already contains data for column " + attributeData.getColumn());
            }            
        }
        // HashMap iteration decides the order of these rows, so the order across tables is not
        // fixed.
        for (Map.Entry<String, ComplexObject> entry: cache.entrySet()) {
            _output.getRows().add(new Binding<String, ComplexObject>(entry.getKey(), entry.getValue()));
        }                
        // For one-to-many attributes                       
        for (Map.Entry<String, List<AttributeData>> mva: data.getOneToManyAttributes().entrySet()) {
            for (AttributeData attributeData: mva.getValue()) {
                // Each one-to-many value becomes its own one-column row, so three values for one
                // column give three rows of that table.
                ComplexObject mvaco = new ComplexObject();
                mvaco.put(attributeData.getColumn(), attributeData.getData());
                _output.getRows().add(new Binding<String, ComplexObject>(attributeData.getTable(), mvaco));
            }
        }
        // For one-to-one record attributes
        for (RecordData recordData: data.getOneToOneRecords().values()) {
            // Child groups follow the same order as convertTopLevel: one-to-one records, then
            // one-to-many records.
            _output.getChildren().add(convertRecord(recordData));
        }
        // Finally, for one-to-many records
        for (ArrayList<RecordData> arrayList: data.getOneToManyRecords().values()) {
            for (RecordData recordData: arrayList) {
                _output.getChildren().add(convertRecord(recordData));
            }
        }            
        return _output;
    }
    
    /**
     * One group of rows that share a source and review and rejection flags, together with nested
     * groups whose stored rows may be related to this group's rows.
     */
    private class RecordOutput {

        private final List<RecordOutput> children = new ArrayList<RecordOutput>();
        /**
         * Each entry pairs a target table name with the object to load into it.
         */
        private final List<Binding<String, ComplexObject>> rows = new ArrayList<Binding<String, ComplexObject>>();
        private final String ddcm_source;
        private final boolean ddcm_needs_review, ddcm_is_rejected;

        public RecordOutput(String ddcm_source, boolean ddcm_needs_review, boolean ddcm_is_rejected) {
            this.ddcm_source = ddcm_source;
            this.ddcm_needs_review = ddcm_needs_review;
            this.ddcm_is_rejected = ddcm_is_rejected;

        }

        public boolean isDdcm_needs_review() {
            return ddcm_needs_review;
        }

        public boolean isDdcm_is_rejected() {
            return ddcm_is_rejected;
        }        
        
        public String getDdcm_source() {
            return ddcm_source;
        }
        
        public List<RecordOutput> getChildren() {
            return children;
        }

        public List<Binding<String, ComplexObject>> getRows() {
            return rows;
        }

        public boolean hasChildren() {            
            return !children.isEmpty();
        }
        
    }        
    
    /**
     * Outcome of one stored row: the first element is the table name and the second is the primary
     * key returned by load. The source page and review flag are carried into any relation built
     * from it.
     */
    private class StoreResult extends Binding<String, Comparable> {
        
        private final String sourcePage;
        private final boolean needsReview;
                
        public StoreResult(String source, Comparable destination, String sourcePage, boolean needsReview) {
            super(source, destination);
            this.sourcePage = sourcePage;
            this.needsReview = needsReview;
        }

        public String getSourcePage() {
            return sourcePage;
        }

        public boolean NeedsReview() {
            return needsReview;
        }
        
    }
    
}
