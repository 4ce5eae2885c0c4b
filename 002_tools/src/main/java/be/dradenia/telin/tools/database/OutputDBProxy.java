/*
 * Gives the tools read and write access to the output database through one shared instance. It
 * loads persons, organisational units, taxonomies, relation rows and generic table rows into model
 * objects, and writes review flags, units, taxonomies and relation links back. Reads go through
 * one ComplexObjectFetcher that is opened once; each read sets its SQL and then fetches, so reads
 * share that fetcher's state and must not overlap. Writes go through a separate Connection, using
 * ConnectionManager's single-record insert and update helpers or prepared statements; multi-row
 * saves turn auto-commit off, commit at the end and turn it back on. saveOrgUnit and the taxonomy
 * save path pick insert, update or delete from each model object's state and then reset it.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.schema.Key;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.database.relations.Relation;
import be.dradenia.telin.tools.database.relations.RelationObject;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.person.Person;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Label;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;
import be.dradenia.telin.tools.utilities.ObjectPrinter;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.JAXBException;

import static be.dradenia.telin.tools.database.dbobjects.DatabaseObject.State.ADDED;
import static be.dradenia.telin.tools.database.dbobjects.DatabaseObject.State.DELETED;
import static be.dradenia.telin.tools.database.dbobjects.DatabaseObject.State.MODIFIED;
import static be.dradenia.telin.tools.database.dbobjects.DatabaseObject.State.UNMODIFIED;

/**
 * The constructor is private, so sharedInstance is the only way to get an instance; construction
 * opens the fetcher and the write connection and can fail with SQLException.
 */
public class OutputDBProxy {
    
    /**
     * Created by the first call to sharedInstance and reused by every later call.
     */
    private static OutputDBProxy sharedInstance;
    
    private final DBBinder           outputBinder = ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION);
    /**
     * Shared by all read methods: each one replaces the fetcher's SQL with setSql before calling
     * fetch, so one read must finish before the next begins.
     */
    private final ComplexObjectFetcher outputFetcher = new ComplexObjectFetcher(outputBinder);
    /**
     * Used for all writes; methods that save several rows turn its auto-commit off and back on
     * around their work.
     */
    private final Connection         outputConnection;
    
    private OutputDBProxy() throws SQLException
    {
        // The fetcher's own connection handling is turned off before it is opened here, and later
        // reads reuse it.
        outputFetcher.setAutoManageConnection(false);
        outputFetcher.open();
        
        outputConnection = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION);
    }
    
    /**
     * Builds the instance on the first call; if construction throws SQLException, the error is
     * logged and the process exits with status 2.
     */
    public static OutputDBProxy sharedInstance()
    {
        if (sharedInstance == null) {
            try {
                sharedInstance = new OutputDBProxy();
            } catch (SQLException ex) {
                Logger.getLogger(OutputDBProxy.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(2);
            }
        }
        return sharedInstance;
    }
    
    /**
     * Deletes every row of the given table whose pkColumn equals pk. Only pk is bound as a
     * parameter; the table and column names are placed in the SQL text as given.
     */
    public void deleteRelation(String relationTableName, String pkColumn, Comparable pk) throws SQLException
    {
        PreparedStatement ps = outputConnection.prepareStatement("delete from " + relationTableName + " where " + pkColumn + " = ?");
        ps.setObject(1, pk);
        ps.execute();
        ps.close();
    }
    
    /**
     * Lists every (table, attribute) pair read from the output schema, sorted by the DBAttribute
     * text form so the order does not depend on the schema's map order. On any of the caught
     * failures the error is logged and an empty list is returned.
     */
    public List<DBAttribute> fetchAllAttributes()
    {
        Schematizer s = new Schematizer();

        try {
            Schema schematized = s.schematize(outputBinder.getConnectionInfo());
            List<DBAttribute> attributes = new ArrayList<>();


            // One DBAttribute is added per attribute name of each table signature; a table with no
            // attributes adds nothing.
            for (Entry<String, Signature> entry : schematized.entrySet()) {
                for (String attribute : entry.getValue().getAttributeNames()) {
                    attributes.add(new DBAttribute(entry.getKey(), attribute));
                }
            }

            Collections.sort(attributes, new Comparator<DBAttribute>() {

                @Override
                public int compare(DBAttribute t, DBAttribute t1) {
                    return t.toString().compareTo(t1.toString());
                }
            });

            return attributes;
        }
        catch (SQLException | MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(ConfigDBProxy.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new ArrayList<>();
    }

    /**
     * Returns the output schema's table names in the order of the schema's key set, or an empty
     * list when reading the schema fails.
     */
    public List<String> fetchAllTables() {
        Schematizer s = new Schematizer();

        try {
            Schema schematized = s.schematize(outputBinder.getConnectionInfo());
            
            return new ArrayList<>(schematized.keySet());
        } catch (SQLException | MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(ConfigDBProxy.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new ArrayList<>();
    }

    /**
     * Reports whether the table has at least one row flagged ddcm_needs_review; the table name is
     * placed in the SQL text as given.
     */
    public boolean checkDatabaseObjectsForReview(String table) {
        
        outputFetcher.setSql("select count(*) from "  + table + " where ddcm_needs_review = true");
        ArrayList<ComplexObject> fetch = outputFetcher.fetch();
        
        // The count query yields one row whose value is read from the column named count and cast
        // to Long; any other number of rows returns false.
        if (fetch.size() == 1) {
            Long count = (Long)(fetch.get(0).get("count"));
            return (count > 0);
        }
        
        return false;
    }

    /**
     * Loads every person row into Person objects and sorts them by last name, with persons lacking
     * one placed at the end.
     */
    public ObservableList<Person> fetchPersons() {
        ObservableList<Person> list = FXCollections.observableArrayList();
        outputFetcher.setSql("select * from person");
        List<ComplexObject> objects = outputFetcher.fetch();

        for (ComplexObject o : objects) {
            // The name column is passed as the first constructor argument and surname as the
            // second.
            String firstname = (String)o.get("name");
            String name = (String)o.get("surname");
            Long p_id = (Long)o.get("person_id");

            Person person = new Person(firstname, name);
            person.setPrimaryKey(p_id);
            person.setKeyName("person_id");
            // Flags and columns as fetchOrgUnits keeps them, for the review tabs and entity viewer.
            person.setNeedsReview((Boolean) o.get("ddcm_needs_review"));
            person.setRejected((Boolean) o.get("ddcm_is_rejected"));
            // Every fetched column is copied into the fields map, including the ones already read
            // above.
            person.getFields().putAll(o);
            list.add(person);
        }

        FXCollections.sort(list, new Comparator<Person>() {

            @Override
            public int compare(Person t, Person t1) {
                
                // A null last name sorts after any non-null one, and two nulls compare equal.
                // Example: Smith, null, Adams sorts to Adams, Smith, null.
                if(t.getLastname() == null && t1.getLastname() == null)
                    return 0;
                
                if(t.getLastname() == null) 
                    return 1;
                
                if(t1.getLastname() == null) 
                    return -1; 
                
                return t.getLastname().compareTo(t1.getLastname());
            }
        });

        return list;
    }

    /**
     * Loads the rows of a relation table joined to each table it references, leaving out rows
     * whose referenced rows are rejected. Each row becomes a RelationObject with its flags, key,
     * lookup values and all joined columns.
     */
    public ObservableList<RelationObject> fetchRelationObjects(String table) {
        ObservableList<RelationObject> objs = FXCollections.observableArrayList();
        // The relation signature must be present in SchemaManager's relation map; its references
        // drive the joins below.
        Signature sig = SchemaManager.sharedInstance().getRelationSignaturesMap().get(table);
        Key primaryKey = sig.getPrimaryKey();
        sig.getReferencingAttributes();

        StringBuilder query = new StringBuilder("select * from ");
        query.append(table);
        query.append(" r ");

        // Each reference gets the alias e0, e1 and so on, in order. With two references the query
        // reads: select * from t r join a e0 on r.x = e0.y join b e1 on r.z = e1.w where
        // e0.ddcm_is_rejected = false and e1.ddcm_is_rejected = false.
        int i = 0;
        List<String> refs = new ArrayList<>();

        for (Reference reference : sig.getReferences()) {
            query.append(" join ");
            query.append(reference.getReferenced().getName());
            query.append(" e").append(i);
            query.append(" on ");
            // Only the first column pair of the reference is used: its key is the relation table's
            // column and its value the referenced table's column.
            @SuppressWarnings("unchecked")
            Entry<String, String> ref = new ArrayList<Entry<String, String>>(reference.entrySet()).get(0);

            query.append(" r.");
            query.append(ref.getKey());
            query.append(" = ");
            query.append(" e").append(i);
            query.append(".");
            query.append(ref.getValue());

            refs.add("e" + i);
            i++;
        }
        
        query.append(" where ");
        
        boolean first = true;
        
        // The conditions are joined with and; the first flag keeps an and from being placed before
        // the first condition.
        for (String string : refs) {
            if (first) {
                first = false;
            } else {
                query.append(" and ");
            }
            
            query.append(" ");
            query.append(string);
            query.append(".ddcm_is_rejected = false ");
        }

        ArrayList<String> lookupKeys = SchemaManager.sharedInstance().getLookupKeysForTable(table);

        outputFetcher.setSql(query.toString());
        ArrayList<ComplexObject> cos = outputFetcher.fetch();
        
        for (ComplexObject o : cos) {
            RelationObject obj = new RelationObject(table);
            // A missing review flag counts as needing review, and a missing rejection flag counts
            // as not rejected.
            obj.setNeedsReview(o.get("ddcm_needs_review") == null ? true : (boolean) o.get("ddcm_needs_review"));
            obj.setRejected(o.get("ddcm_is_rejected") == null ? false : (boolean) o.get("ddcm_is_rejected"));
            
            // Key and key name are set once per primary key column, so for a key of several
            // columns the last column iterated is the one that remains.
            for (String key : primaryKey) {
                obj.setPrimaryKey((Comparable) o.get(key));
                obj.setKeyName(key);
            }

            for (String lookupKey : lookupKeys) {
                // A null lookup value is added as empty text, as in fetchDatabaseObjects.
                obj.getLookupKeys().add(ObjectPrinter.print(o.get(lookupKey)));
            }

            // Every column of the joined row is copied, so columns of the referenced tables end up
            // in the fields map too.
            for (Map.Entry<String, Object> entry : o.entrySet()) {
                obj.getFields().put(entry.getKey(), entry.getValue());
            }
            objs.add(obj);
        }

        return objs;
    }

    /**
     * Writes the review and rejection flags of one object and of each given relation row in one
     * transaction, locating each row by its key name and primary key.
     */
    public void updateObjectAndRelations(DatabaseObject t, Set<RelationObject> relations) throws SQLException {
        // With auto-commit off, the object's update and all relation updates are committed
        // together at the end.
        outputConnection.setAutoCommit(false);

        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("ddcm_needs_review", t.isNeedsReview());
        attributeValues.put("ddcm_is_rejected", t.isRejected());

        ConnectionManager.updateSingleRecord(
                outputConnection,
                t.getTable(),
                attributeValues,
                t,
                t.getKeyName(),
                ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));

        for (RelationObject relationObject : relations) {
            // The same sorted map is cleared and refilled for each relation, so only the two flag
            // columns are written.
            attributeValues.clear();
            attributeValues.put("ddcm_needs_review", relationObject.isNeedsReview());
            attributeValues.put("ddcm_is_rejected", relationObject.isRejected());

            ConnectionManager.updateSingleRecord(
                    outputConnection,
                    relationObject.getTable(),
                    attributeValues,
                    relationObject,
                    relationObject.getKeyName(),
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
        }

        outputConnection.commit();
        outputConnection.setAutoCommit(true);
    }

    /**
     * Updates only the two flag columns of one row, under whatever auto-commit mode the connection
     * has at the time.
     */
    public void updateGenericObjectState(DatabaseObject go) throws SQLException {
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("ddcm_needs_review", go.isNeedsReview());
        attributeValues.put("ddcm_is_rejected", go.isRejected());

        ConnectionManager.updateSingleRecord(
                outputConnection,
                go.getTable(),
                attributeValues,
                go,
                go.getKeyName(),
                ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
    }

    /**
     * Deletes rss_feed_item rows whose timestamp is strictly earlier than the given moment, taken
     * from the calendar's milliseconds.
     */
    public void deleteRssItemsBefore(Calendar timestamp) throws SQLException {
        PreparedStatement ps = outputConnection.prepareStatement("DELETE FROM rss_feed_item WHERE timestamp < ?");
        ps.setTimestamp(1, new Timestamp(timestamp.getTimeInMillis()));
        ps.execute();
        ps.close();
        System.out.println("ConfigDBProxy::Deleted rss items older than 7 days!");
    }

    /**
     * Writes an organisational unit according to its state. ADDED inserts a new row and stores the
     * generated key; MODIFIED updates the row by org_unit_id and replaces its relevant pages. The
     * state is then reset and the work committed.
     */
    public void saveOrgUnit(OrgUnit toSave) throws SQLException {

        // Only ADDED and MODIFIED units reach the database; both other states return before
        // auto-commit is turned off.
        if (toSave.getState() == UNMODIFIED) {
            System.out.println("OrgUnit " + toSave.getName() + " is unmodified (not undertaking db actions).");
            return;
        } else if (toSave.getState() == DELETED) {
            System.err.println("TODO: HANDLE DELETE");
            return;
        }

        outputConnection.setAutoCommit(false);

        SortedMap<String, Object> attributeValues = new TreeMap<>();

        attributeValues.put("name", toSave.getName());
        attributeValues.put("main_website", toSave.getUrl());
        attributeValues.put("lastscan", toSave.getLastscan());
        attributeValues.put("needsscan", toSave.needsDeepScan());
        attributeValues.put("ddcm_needs_review", toSave.isNeedsReview());
        attributeValues.put("ddcm_is_rejected",  toSave.isRejected());
        attributeValues.put("website_scan_status", toSave.getStatus());

        if (toSave.getState() == ADDED) {
            // The key returned by the insert is cast to Long and stored on the unit, so the
            // relevant-page rows below can refer to it.
            toSave.setPrimaryKey((Long) ConnectionManager.insertSingleRecord(
                    outputConnection,
                    "org_unit",
                    attributeValues,
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION)));
        } else if (toSave.getState() == MODIFIED) {
            ConnectionManager.updateSingleRecord(
                    outputConnection,
                    "org_unit",
                    attributeValues,
                    toSave,
                    "org_unit_id",
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));

            // All existing relevant-page rows of the unit are removed so the inserts below rebuild
            // them from the current list; a MODIFIED unit with an empty list ends up with none.
            PreparedStatement ps = outputConnection.prepareStatement("DELETE FROM org_unit_relevant_page WHERE fk_org_unit = ?");
            ps.setObject(1, toSave.getPrimaryKey());
            ps.execute();
        }

        // Taken together, the two conditions insert pages only when the list is non-null and
        // non-empty; a null list passes the outer check and fails the inner one.
        if (toSave.getRelevantPages() == null || !toSave.getRelevantPages().isEmpty()) {
            if (toSave.getRelevantPages() != null && !toSave.getRelevantPages().isEmpty()) {
                for (String url : toSave.getRelevantPages()) {
                    attributeValues.clear();

                    // Each URL becomes one row linked to the unit through fk_org_unit.
                    attributeValues.put("fk_org_unit", toSave.getPrimaryKey());
                    attributeValues.put("url", url);

                    ConnectionManager.insertSingleRecord(
                            outputConnection,
                            "org_unit_relevant_page",
                            attributeValues,
                            ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
                }
                
                System.out.println("OutputDBProxy::Saved " + toSave.getRelevantPages().size() + " relevant pages for org unit " + toSave.getName());
            }
        }

        toSave.resetState();

        outputConnection.commit();
        outputConnection.setAutoCommit(true);
    }

    /**
     * Returns the output schema as a map from table name to signature, or an empty map when
     * reading the schema fails.
     */
    public Map<String, Signature> fetchAllSignatures() {
        Schematizer s = new Schematizer();

        try {
            return s.schematize(outputBinder.getConnectionInfo());
        } catch (SQLException | MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(ConfigDBProxy.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new HashMap<>();
    }

    /**
     * Loads all non-rejected units, attaches their relevant pages and returns them sorted by name,
     * ignoring case.
     */
    public ObservableList<OrgUnit> fetchOrgUnits() throws SQLException, JAXBException {
        // Keyed by org_unit_id, so the page rows fetched second can be attached to their unit.
        Map<Long, OrgUnit> orgUnitMap = new HashMap<>();

        outputFetcher.setSql("select * from org_unit where ddcm_is_rejected = false");
        
        List<ComplexObject> objects = outputFetcher.fetch();

        for (ComplexObject o : objects) {
            String name = (String) o.get("name");
            Long id = (Long) o.get("org_unit_id");

            OrgUnit orgUnit = new OrgUnit(name, UNMODIFIED);
            orgUnit.setPrimaryKey(id);
            // Missing values get defaults: type becomes empty text, lastscan becomes -1 and
            // needsscan becomes true. A website value is trimmed when present.
            orgUnit.setType(o.get("org_unit_type") == null ? "" : (String) o.get("org_unit_type"));
            orgUnit.setUrl(o.get("main_website") == null ? null : ((String) o.get("main_website")).trim());
            orgUnit.setStatus((String) o.get("website_scan_status"));
            orgUnit.setLastscan(o.get("lastscan") == null ? -1l : (Long) o.get("lastscan"));
            orgUnit.setNeedsDeepScan(o.get("needsscan") == null ? true : (boolean) o.get("needsscan"));
            orgUnit.setNeedsReview((Boolean) o.get("ddcm_needs_review"));
            orgUnit.setRejected((Boolean) o.get("ddcm_is_rejected"));
            orgUnit.setKeyName("org_unit_id");

            orgUnit.getFields().putAll(o);

            orgUnitMap.put(id, orgUnit);
        }

        // The join applies the same rejection filter as the first query, so each page row's
        // fk_org_unit has a unit in the map.
        outputFetcher.setSql("select * from org_unit_relevant_page p join org_unit o on fk_org_unit = org_unit_id where o.ddcm_is_rejected = false");
        objects = outputFetcher.fetch();

        for (ComplexObject complexObject : objects) {
            orgUnitMap.get((Long) complexObject.get("fk_org_unit")).getRelevantPages().add((String) complexObject.get("url"));
        }

        ObservableList<OrgUnit> orgUnits = FXCollections.observableArrayList(orgUnitMap.values());

        FXCollections.sort(orgUnits, new Comparator<OrgUnit>() {

            @Override
            public int compare(OrgUnit o1, OrgUnit o2) {
                // Names are compared after lower-casing, so beta sorts after Alpha.
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        System.out.println("OutputDBProxy::Fetched " + orgUnits.size() + " entities.");
        return orgUnits;
    }

    /**
     * Builds each taxonomy's concept tree from its taxonomy_concept rows, then attaches every
     * label from taxonomy_label to its concept.
     */
    public ObservableList<Taxonomy> fetchTaxonomies() throws SQLException, JAXBException {
        List<Taxonomy> taxonomies = new ArrayList<>();
        // Concepts of all taxonomies by key; it is used only to attach labels once every tree is
        // built.
        HashMap<Comparable, Concept> allConcepts = new HashMap<>();

        outputFetcher.setSql("select * from taxonomy");

        ArrayList<ComplexObject> tax = outputFetcher.fetch();

        for (ComplexObject t : tax) {
            // The taxonomy's concepts are selected by root_id, with the taxonomy key written into
            // the SQL text.
            outputFetcher.setSql("select * from taxonomy_concept where root_id = " + t.get("taxonomy_id"));

            ArrayList<ComplexObject> cs = outputFetcher.fetch();
            HashMap<Comparable, Concept> concepts = new HashMap<>();
            HashMap<Comparable, Comparable> conceptParentRelations = new HashMap<>();

            for (ComplexObject c : cs) {
                Concept concept = new Concept((String) c.get("concept"));
                concept.setPrimaryKey((Comparable) c.get("taxonomy_concept_id"));

                concepts.put((Comparable) c.get("taxonomy_concept_id"), concept);
                // A null parent_id is stored as -1; in this expression the -1 is boxed to an
                // Integer.
                conceptParentRelations.put((Comparable) c.get("taxonomy_concept_id"), c.get("parent_id") == null ? -1 : (Comparable) c.get("parent_id"));
            }

            Concept root = null;

            for (Entry<Comparable, Concept> entry : concepts.entrySet()) {
                // The identity check matches because boxing reuses cached Integer objects for
                // small values, so the -1 boxed above and Integer.valueOf(-1) are the same object.
                // A parent_id read from the database is a different object.
                if (conceptParentRelations.get(entry.getKey()) == Integer.valueOf(-1)) {
                    root = concepts.get(entry.getKey());
                } else {
                    // Any other concept is added as a child of its parent, looked up among this
                    // taxonomy's concepts; child order follows HashMap iteration.
                    concepts.get(conceptParentRelations.get(entry.getKey())).addChild(concepts.get(entry.getKey()));
                }
            }

            // A taxonomy with no parentless concept stops the process with status 1.
            if (root == null) {
                System.err.println("Couldn't find root for taxonomy.");
                System.exit(1);
                return null;
            }

            // Example: concepts 1 (no parent), 2 (parent 1) and 3 (parent 2) give root 1 with
            // child 2, which in turn has child 3.
            Taxonomy taxonomy = new Taxonomy(root, (String) t.get("name"));
            taxonomy.setPrimaryKey((Comparable) t.get("taxonomy_id"));
            taxonomies.add(taxonomy);

            allConcepts.putAll(concepts);

            System.out.println("Read taxonomy: " + root.getConcept());
        }

        outputFetcher.setSql("SELECT * FROM taxonomy_label");
        ArrayList<ComplexObject> queryResult = outputFetcher.fetch();

        for (int i = 0; i < queryResult.size(); i++) {
            ComplexObject o = queryResult.get(i);

            String labelName = (String) o.get("label");
            String labelLang = (String) o.get("lang");
            // Each label is looked up by fk_taxonomy_concept among the concepts of all taxonomies
            // read above.
            Comparable c_id = (Comparable) o.get("fk_taxonomy_concept");

            allConcepts.get(c_id).getExportLabels().add(new Label(labelName, labelLang));
        }
        
        return FXCollections.observableArrayList(taxonomies);
    }

    /**
     * Deletes only the taxonomy row itself, selected by the taxonomy's primary key.
     */
    public void deleteTaxonomy(Taxonomy t) throws SQLException {
        PreparedStatement ps = outputConnection.prepareStatement("delete from taxonomy where taxonomy_id = ?");
        ps.setObject(1, t.getPrimaryKey());
        ps.execute();
        ps.close();
    }

    /**
     * Creates a taxonomy row, then a root concept with the same name marked ADDED. saveTaxonomy
     * inserts that root as a taxonomy_concept row linked through root_id.
     */
    public Taxonomy addTaxonomy(String name) throws SQLException {
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("name", name);

        // This insert runs before saveTaxonomy turns auto-commit off, so it is not part of that
        // transaction.
        Comparable pk = ConnectionManager.insertSingleRecord(
                outputConnection,
                "taxonomy",
                attributeValues,
                ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));

        Concept newRoot = new Concept(name);
        newRoot.setState(ADDED);

        Taxonomy newTaxonomy = new Taxonomy(newRoot, name);
        newTaxonomy.setPrimaryKey(pk);

        saveTaxonomy(newTaxonomy);

        return newTaxonomy;
    }
    
    /**
     * Empties taxonomy_label and taxonomy_concept, with labels first because they point to
     * concepts through fk_taxonomy_concept. The taxonomy rows themselves are kept.
     */
    public void deleteAllTaxonomies() throws SQLException
    {
        PreparedStatement ps = outputConnection.prepareStatement("DELETE FROM taxonomy_label");
        ps.execute();
        ps.close();
        System.out.println("Wiped the taxonomy_label table!");
        
        ps = outputConnection.prepareStatement("DELETE FROM taxonomy_concept");
        ps.execute();
        ps.close();
        System.out.println("Wiped the taxonomy_concept table!");
    }

    /**
     * Writes a taxonomy's concept tree and labels in one transaction, starting from the root and
     * walking its children with handleConcept.
     */
    public void saveTaxonomy(Taxonomy tax) throws SQLException {
        Concept root = tax.getRoot();

        outputConnection.setAutoCommit(false);

        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("concept", root.getConcept());
        // The root has no parent, and every concept's root_id is the taxonomy key.
        attributeValues.put("parent_id", null);
        attributeValues.put("root_id", tax.getPrimaryKey());

        Comparable id = root.getPrimaryKey();

        // For a MODIFIED root the row is updated and its labels are deleted, so the loop below
        // re-inserts the current ones. An ADDED root is inserted and takes the generated key.
        if (root.getState() == MODIFIED) {
            ConnectionManager.updateSingleRecord(
                    outputConnection,
                    "taxonomy_concept",
                    attributeValues,
                    root,
                    "taxonomy_concept_id",
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));

            deleteLabelsForConcept(id);
        } else if (root.getState() == ADDED) {
            id = (Long) ConnectionManager.insertSingleRecord(
                    outputConnection,
                    "taxonomy_concept",
                    attributeValues, ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
            root.setPrimaryKey(id);
        }

        if (root.getState() != UNMODIFIED) {
            for (Label label : root.getExportLabels()) {
                insertLabel(label, id);
            }
        }

        // Children receive the root's key as their parent, which for an ADDED root is the one just
        // generated.
        for (Concept child : root.getChildren()) {
            handleConcept(child, id, tax.getPrimaryKey());
        }
        // handleConcept has already removed the rows of DELETED children, so they are dropped from
        // the in-memory tree too.
        root.getChildren().removeIf(child -> child.getState() == DELETED);

        root.resetState();

        outputConnection.commit();
        outputConnection.setAutoCommit(true);
        
        System.out.println("OutputDBProxy::Saved taxonomy " + root.getConcept());
    }

    /**
     * Removes every label row of the given concept.
     */
    private void deleteLabelsForConcept(Comparable id) throws SQLException {
        PreparedStatement ps = outputConnection.prepareStatement("delete from taxonomy_label where fk_taxonomy_concept = ?");
        ps.setObject(1, id);
        ps.execute();
        ps.close();
    }

    /**
     * Inserts one label row pointing at the concept key passed as parent_id.
     */
    private void insertLabel(Label label, Comparable parent_id) throws SQLException {
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("label", label.getName());
        attributeValues.put("lang", label.getLang());
        attributeValues.put("fk_taxonomy_concept", parent_id);

        ConnectionManager.insertSingleRecord(
                outputConnection,
                "taxonomy_label",
                attributeValues,
                ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
    }

    /**
     * Saves one concept and, recursively, its subtree. A DELETED concept is deleted; any other
     * changed concept is updated or inserted and its labels are re-inserted. Its key is then
     * passed down as the children's parent_id.
     */
    private void handleConcept(Concept concept, Comparable parent_id, Comparable tax_id) throws SQLException {
        // A DELETED concept's row is removed by key, and the method returns before visiting its
        // children.
        if (concept.getState() == DELETED) {
            PreparedStatement ps = outputConnection.prepareStatement("delete from taxonomy_concept where taxonomy_concept_id = ?");
            ps.setObject(1, concept.getPrimaryKey());
            ps.execute();
            return;
        }

        Comparable id = concept.getPrimaryKey();

        // An UNMODIFIED concept is not written, but its children are still visited, since a child
        // may have changed.
        if (concept.getState() != UNMODIFIED) {
            SortedMap<String, Object> attributeValues = new TreeMap<>();
            attributeValues.put("concept", concept.getConcept());
            attributeValues.put("parent_id", parent_id);
            attributeValues.put("root_id", tax_id);

            if (concept.getState() == MODIFIED) {
                ConnectionManager.updateSingleRecord(
                        outputConnection,
                        "taxonomy_concept",
                        attributeValues,
                        concept,
                        "taxonomy_concept_id",
                        ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
                deleteLabelsForConcept(id);

            } else if (concept.getState() == ADDED) {
                // The generated key replaces id before the recursion, so new children point at the
                // new row. Example: a new concept A inserted as 42 with a new child B gives B
                // parent_id 42.
                id = (Long) ConnectionManager.insertSingleRecord(outputConnection,
                        "taxonomy_concept",
                        attributeValues,
                        ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
                concept.setPrimaryKey(id);
            }

            for (Label label : concept.getExportLabels()) {
                insertLabel(label, id);
            }
        }

        concept.resetState();

        for (Concept child : concept.getChildren()) {
            handleConcept(child, id, tax_id);
        }
        concept.getChildren().removeIf(child -> child.getState() == DELETED);
    }

    /**
     * Groups entity_concept_relevance rows by concept id into maps from entity id to relevance.
     * Example: rows (5, e1, 0.8) and (5, e2, 0.3) give {5={e1=0.8, e2=0.3}}. A repeated concept
     * and entity pair keeps the last value read.
     */
    public Map<Integer, Map<String, Double>> fetchEntityConceptRelevance() {

        outputFetcher.setSql("SELECT conceptid, entityid, relevance FROM entity_concept_relevance");

        List<ComplexObject> objects = outputFetcher.fetch();

        Map<Integer, Map<String, Double>> cache = new HashMap<>();

        for (ComplexObject co : objects) {
            // The casts expect entityid as text, conceptid as an integer and relevance as a
            // double; any other column type throws ClassCastException.
            String e_id = (String) co.get("entityid");
            int c_id = (Integer) co.get("conceptid");
            double rel = (Double) co.get("relevance");

            if (!cache.containsKey(c_id)) {
                cache.put(c_id, new HashMap<String, Double>());
            }
            
            cache.get(c_id).put(e_id, rel);
        }

        return cache;
    }

    /**
     * Loads every row of a table as a DatabaseObject with its flags, key, lookup values and the
     * columns SchemaManager lists for the table. The result is sorted by text form, ignoring case.
     */
    public ObservableList<DatabaseObject> fetchDatabaseObjects(String table) {
        ObservableList<DatabaseObject> objs = FXCollections.observableArrayList();
        outputFetcher.setSql("select * from " + table);

        ArrayList<ComplexObject> cos = outputFetcher.fetch();
        
        // The table must have an entry in SchemaManager's output signatures; its primary key names
        // the key columns.
        Signature sig = (SchemaManager.sharedInstance().getOutputSignatures().get(table));
        ObservableList<String> attributesForTable = SchemaManager.sharedInstance().getAttributesForTable(table, false);
        Key primaryKey = sig.getPrimaryKey();
        ArrayList<String> lookupKeys = SchemaManager.sharedInstance().getLookupKeysForTable(table);

        for (ComplexObject o : cos) {
            DatabaseObject obj = new DatabaseObject(table);
            obj.setNeedsReview(o.get("ddcm_needs_review") == null ? true : (boolean) o.get("ddcm_needs_review"));
            obj.setRejected(o.get("ddcm_is_rejected") == null ? false : (boolean) o.get("ddcm_is_rejected"));

            for (String key : primaryKey) {
                obj.setPrimaryKey((Comparable) o.get(key));
                obj.setKeyName(key);
            }

            // One lookup value is added per lookup key, in SchemaManager's order, printed as text.
            for (String lookupKey : lookupKeys) {
                
                obj.getLookupKeys().add(ObjectPrinter.print(o.get(lookupKey)));
            }

            for (Map.Entry<String, Object> entry : o.entrySet()) {
                // Only columns in the table's attribute list are kept; other fetched columns are
                // dropped.
                if (attributesForTable.contains(entry.getKey())) {
                    obj.getFields().put(entry.getKey(), entry.getValue());
                }
            }

            objs.add(obj);
        }

        FXCollections.sort(objs, new Comparator<DatabaseObject>() {

            @Override
            public int compare(DatabaseObject o1, DatabaseObject o2) {
                return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
            }
        });

        return objs;
    }

    /**
     * Inserts all relation rows in one transaction. A missing signature rolls back the rows
     * inserted so far, restores auto-commit and throws.
     */
    public void saveRelations(List<Relation> relations) throws SQLException {

        outputConnection.setAutoCommit(false);

        for (Relation relation : relations) {
            // Get signature
            Signature relationSignatureForTables = SchemaManager.sharedInstance().getRelationSignatureForTables(relation.getFirst().getFirst(), relation.getSecond().getFirst());

            if (relationSignatureForTables == null) {
                outputConnection.rollback();
                outputConnection.setAutoCommit(true);
                throw new RuntimeException("Couldn't find signature linked tables " + relation.getFirst().getFirst() + " and " + relation.getSecond().getFirst());
            }

            SortedMap<String, Object> attr = new TreeMap<>();

            // Add attributes
            for (String string : relationSignatureForTables.getReferencingAttributes()) {
                if (relationSignatureForTables.getReferencedSignature(string).getName().equals(relation.getFirst().getFirst())) {
                    attr.put(string, relation.getFirst().getSecond().getPrimaryKey());
                } else if (relationSignatureForTables.getReferencedSignature(string).getName().equals(relation.getSecond().getFirst())) {
                    attr.put(string, relation.getSecond().getSecond().getPrimaryKey());
                }
            }

            ConnectionManager.insertSingleRecord(
                    outputConnection,
                    relationSignatureForTables.getName(),
                    attr,
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));

        }

        outputConnection.commit();
        outputConnection.setAutoCommit(true);
    }

    /**
     * Inserts one entity_rss_item_link row per unit, linking it to the item, all committed
     * together; an empty list commits no new rows.
     */
    public void saveItemMentionsEntities(RssItem item, ArrayList<OrgUnit> entities) throws SQLException {
        outputConnection.setAutoCommit(false);

        for (OrgUnit entity : entities) {
            SortedMap<String, Object> attr = new TreeMap<>();

            attr.put("fk_entity", entity.getPrimaryKey());
            attr.put("fk_rss_item", item.getPrimaryKey());

            ConnectionManager.insertSingleRecord(outputConnection, "entity_rss_item_link", attr,
                    ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION));
        }

        outputConnection.commit();
        outputConnection.setAutoCommit(true);
    }
    
    /**
     * Deletes every row of entity_concept_relevance.
     */
    public void deleteRelevances() throws SQLException
    {
        PreparedStatement ps = outputConnection.prepareStatement("DELETE FROM entity_concept_relevance");
        ps.execute();
        ps.close();
        System.out.println("Wiped the entity_concept_relevance table!");
    }

    /**
     * Holds a parent id, an id and concept text; the setters take int values, which are widened to
     * the long fields.
     */
    private static class _Concept {

        private long p_id;
        private long id;
        private String concept;

        public _Concept(long p_id, long id, String concept) {
            this.p_id = p_id;
            this.id = id;
            this.concept = concept;
        }

        public long getP_id() {
            return p_id;
        }

        public void setP_id(int p_id) {
            this.p_id = p_id;
        }

        public long getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getConcept() {
            return concept;
        }

        public void setConcept(String concept) {
            this.concept = concept;
        }
    }
}
