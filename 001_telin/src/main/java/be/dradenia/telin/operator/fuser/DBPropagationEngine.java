package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.ComplexObjectManipulator;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.util.PropagationSQLGenerator;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An instance of this class takes a multiset of ComplexObjects which (under the assumption they
 * represent the same real-world object) need to be fused into a single ComplexObject. Afterwards,
 * the SQL statements that store this ComplexObject in the database are generated.
 * 
 * The process is executed as follows : - The source records are fused into one ComplexObject by
 * the first level fuser, and its primary key is taken as the fused key. - If the fused key equals
 * the key of one of the source records, that record is updated; otherwise the fused record is
 * inserted. - When propagation is enabled, the records of tables referencing this table are
 * retrieved, their foreign keys are replaced by the fused key, and the resulting duplicates are
 * fused by the second level fuser. Conflicting attribute values are resolved according to the
 * resolution mode. This is repeated recursively for the tables referencing those tables. - All
 * source records that are not kept are deleted.
 *
 * The generated statements are collected in an SQL script.
 */
@XmlType(name = "DBPropagationEngine")
@XmlRootElement(name = "DBPropagationEngine")
@XmlAccessorType(XmlAccessType.NONE)
public class DBPropagationEngine {

    /**
     * The schema snapshot of the database.
     */
    @XmlTransient
    protected Schema schema;
    /**
     * The fuser used to fuse the initial multiset of ComplexObjects.
     */
    @XmlElement(name = "FirstLevelFuser", required = true)
    protected Fuser<ComplexObject> firstLevelFuser;
    /**
     * When the resolution mode is set to RESOLUTION_BY_MERGE, a conflictResolver needs to be
     * specified.
     */
    @XmlElement(name = "ConflictResolver", required = true)
    protected Fuser<ComplexObject> conflictResolver;
    /**
     * The fuser used to select best solution (or one of the ties) on the conflict resolution level.
     */
    @XmlElement(name = "SecondLevelFuser", required = true)
    protected Fuser<Multiset<ComplexObject>> secondLevelFuser;
    /**
     * How conflicting non-key attributes are resolved during the propagations.
     * Possible modes: - choice of one of the presented options (default) - merge of the options
     * (needs an instance of a fuser to be suppled in conflictResolver) - set the attributes
     * equal to null
     */
    @XmlAttribute(name = "resolutionMode")
    protected int resolutionMode = RESOLUTION_BY_CHOICE;
    /**
     * The name of the table where this DBPropagationEngine operates on.
     */
    @XmlAttribute(name = "tableName")
    protected String tableName;
    /**
     * Indicates wether changes need to be propagated to related tables or not.
     */
    @XmlAttribute(name = "propagate")
    protected boolean propagate = true;
    /**
     * The binder supplying access to the database.
     */
    private DBBinder binder;
    /**
     * The code generator with utility methods for generating SQL code.
     */
    @XmlTransient
    protected final PropagationSQLGenerator codeGenerator = new PropagationSQLGenerator();
    /**
     * The resulting "SQL script".
     */
    @XmlTransient
    protected final ArrayList<String> sqlScript = new ArrayList<>();
    /**
     * The complexObjectFetcher which obtains the ComplexObjects.
     */
    @XmlTransient
    protected final ComplexObjectFetcher complexObjectFetcher = new ComplexObjectFetcher();
    /**
     * Debugging flag for displaying the generated SQL code.
     */
    public static final boolean showSQL = false;
    /**
     * Debugging flag for showing internal ComplexObjects.
     */
    public static final boolean debugMode = false;
    /**
     * The resolution modes for conflicting non-key attributes: choice of one of the presented
     * options, merge of the options, or setting the attributes equal to null.
     */
    public static final int RESOLUTION_BY_CHOICE = 1;
    /**
     * resolutionMode is a plain int, so values other than these three are not rejected on
     * assignment.
     */
    public static final int RESOLUTION_BY_MERGE = 2;
    public static final int RESOLUTION_BY_SET_NULL = 3;

    /**
     * The constructor.
     */
    public DBPropagationEngine() {
        // Only the second level fuser gets a default here. The fusers, binder and table name are
        // expected to come from the setters or from XML binding.
        this(null, null, null, null, new MajorityFuser());
    }

    /**
     * The constructor.
     *
     * @param complexObjectFuser the first level complexObjectFuser.
     * @param multisetFuser the second level multisetFuser.
     * @param binder the binder, supplying access to the database.
     * @param tableName the name of the table in the schema we are operating on.
     * @param conflictResolver the fuser used when resolving conflicts by merge.
     */
    public DBPropagationEngine(Fuser<ComplexObject> complexObjectFuser,
            Fuser<Multiset<ComplexObject>> multisetFuser, DBBinder binder, String tableName,
            Fuser<ComplexObject> conflictResolver) {
        // The fetcher's connection is managed manually: compile() opens it and close() closes it.
        complexObjectFetcher.setAutoManageConnection(false);
        complexObjectFetcher.setEncoding("UTF8");
        this.firstLevelFuser = complexObjectFuser;
        this.secondLevelFuser = multisetFuser;
        this.tableName = tableName;
        this.conflictResolver = conflictResolver;
        this.setBinder(binder);
    }

    /**
     * Copy constructor.
     *
     * @param engine the engine to copy.
     * @throws MalformedURLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SQLException
     */
    public DBPropagationEngine(DBPropagationEngine engine) throws MalformedURLException,
            ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        // The first level fuser and the conflict resolver must be non-null here because copy() is
        // called on them. The second level fuser may be null. A new binder is built from the given
        // engine's binder.
        this(engine.getFirstLevelFuser().copy(),
                engine.getSecondLevelFuser() != null ? engine.getSecondLevelFuser().copy() : null,
                new DBBinder(engine.getBinder()), engine.getTableName(), engine
                .getConflictResolver().copy());
    }

    /**
     * Compile the DBPropagationEngine : this creates a schema snapshot.
     */
    public void compile() {
        Schematizer schematizer = new Schematizer();
        schematizer.setFindMissingReferences(false);
        try {
            // Failures here are logged and rethrown unchecked, so the caller sees the real cause.
            schema = schematizer.schematize(binder.getConnectionInfo());
            complexObjectFetcher.open();
        } catch (SQLException | MalformedURLException | ClassNotFoundException
                | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(DBPropagationEngine.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Could not compile the propagation engine", ex);
        }
    }

    /**
     * Clean up (closing connection, etc).
     */
    public void close() {
        if (complexObjectFetcher != null) {
            try {
                complexObjectFetcher.close();
            } catch (SQLException ex) {
                Logger.getLogger(DBPropagationEngine.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Cause a fusion to occur using the supplied set of complex objects as source. See also the
     * class description for a thorough explanation of this process.
     *
     * @param records the source complex objects.
     * @throws java.net.MalformedURLException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     * @throws java.sql.SQLException
     */
    public void doFusion(Multiset<ComplexObject> records) throws SQLException, MalformedURLException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Requires compile() to have run, since schema is only filled there.
        Signature tableSignature = schema.get(tableName);
        // The script is cleared on every call, so getSqlScript only holds the statements of the
        // last fusion.
        sqlScript.clear();
        /* We need to select the best value for each column, using the fuser interface as follows:
         */
        ComplexObject fusedComplexObject = firstLevelFuser.fuse(records);
        ComplexObject fusedKey = ComplexObjectManipulator.project(fusedComplexObject,
                tableSignature.getPrimaryKey());
        /*
         * The keys of the source records.
         */
        Multiset<ComplexObject> sourceKeys = new Multiset<>();
        /*
         * The keys of the source records to delete.
         */
        List<ComplexObject> recordsToDelete = new ArrayList<>();
        /*
         * Will the key (with a fusion of duplicates) be preserved ?
         */
        boolean keyIsPreserved = false;
        /*
         * Firstly, we save the original records' keys and check whether one of them equals the
         * fused key.
         */
        for (ComplexObject record : records.keySet()) {
            ComplexObject projection = ComplexObjectManipulator.project(record,
                    tableSignature.getPrimaryKey());
            // A null projection never counts as the preserved key, but it is still recorded as a
            // source key.
            if (projection != null && projection.equals(fusedKey)) {
                keyIsPreserved = true;
            }
            /* Add them to the saved list. */
            sourceKeys.add(projection);
            // Every source key starts in the deletion list. When the fused key equals a source
            // key, that key is taken out again after the update is generated.
            recordsToDelete.add(projection);
        }
        /*
         * SQL code for storing the fused record is generated here.
         */
        String statement = "";
        // An existing record with the fused key is updated in place. Otherwise the fused record is
        // inserted before any referencing rows are repointed to it.
        if (keyIsPreserved) {
            /*
             * A record with the fused key already exists, generate code to perform update.
             */
            statement = codeGenerator
                    .generateUpdateCode(fusedComplexObject, tableName, fusedKey);
            if (!isTrivialUpdate(statement)) {
                sqlScript.add(statement);
            }
            /* Remove the fused complexobject key from the deletion list. */
            recordsToDelete.remove(fusedKey);
        } else {
            statement = codeGenerator.generateInsertCode(fusedComplexObject, tableName);
            sqlScript.add(statement);
        }
        /*
         * When the propagation mode is set to true, this will propagate all changes to a related
         * table, resolving any conflict.
         */
        if (propagate) {
            // Propagation runs before the source deletes below, so referencing rows are moved to
            // the fused key before the rows they pointed at are removed from the script's target
            // table.
            propagate(tableSignature, sourceKeys, fusedKey);
        }
        /*
         * Lastly, we remove all source records from the table, to avoid primary key duplication.
         */
        for (int i = 0; i < recordsToDelete.size(); i++) {
            ComplexObject recordToDelete = recordsToDelete.get(i);
            String deleteStatement = codeGenerator.generateDeleteCode(recordToDelete,
                    tableSignature);
            sqlScript.add(deleteStatement);
        }
    }

    /**
     * Perform updates triggered by the foreign keys update in table represented by table Signature
     * (actually, this signature should represent the one record was deleted from).
     *
     * @param signature the table signature that one delete will be executed from.
     * @param sourceKeys the keys of the source records.
     * @param fusedKey the key that has resulted from the fusion, or null if there is none.
     * @throws SQLException
     */
    public void propagate(Signature signature, Multiset<ComplexObject> sourceKeys,
            ComplexObject fusedKey) throws SQLException {

        /*
         * Look for other tables which reference this table, and propagate the fusion to them.
         */
        for (String linkedTableName : schema.keySet()) {
            Signature linkedSignature = schema.get(linkedTableName);
            // Every table in the schema is scanned, and each one that references this table is
            // handled at the next level.
            if (linkedSignature.referencesTo(signature)) {
                doPropagatedFusion(signature, linkedSignature, sourceKeys, fusedKey);
            }
        }
    }

    /**
     * The code for each level of the propagation recursion; the next level is started by calling
     * propagate for the linked table.
     *
     * @param signature the table that operating on.
     * @param linkedSignature the linked table we are operating on.
     * @param sourceKeys the set of original source complex objecys which will be deleted.
     * @param fusedKey the record used as replacement for this the sourceKeys.
     * @throws SQLException
     */
    public void doPropagatedFusion(Signature signature, Signature linkedSignature,
            Multiset<ComplexObject> sourceKeys, ComplexObject fusedKey) throws SQLException {
        /*
         * The reference from the linked table to the table we operate on.
         */
        Reference reference = getReference(signature, linkedSignature);
        /*
         * First, we need to retrieve the records from the table that are involved: - table name :
         * linkedSignature.getName - attributes : keys of linkedRecord
         */
        /*
         * The first set of records to the left (the set retrieved from the database) will be called
         * 'T'.
         */
        /*
         * Maintain a list of recordsets S = (S1,S2,...,Sn), each Si is complexObjectified so we
         * can do groupwise comparisons later on.
         */
        List<Multiset<ComplexObject>> S_list = new ArrayList<>();
        /*
         * Maintain a list of S'= (S'1,S'2,...,S'n) containing the same records but with the foreign
         * key replaced by fused key.
         */
        List<Multiset<ComplexObject>> S_bullet_list = new ArrayList<>();
        /* Maintain a T' set containing all duplicates (from i = 1 to i = n, with |Ti| = mi) : */
        Multiset<Multiset<ComplexObject>> T_dups = new Multiset<>();
        /* Also maintain a separate fused set T* : */
        Multiset<ComplexObject> solution = new Multiset<>();
        /*
         * For each of the records in the projection of the records on the key (named `sourceKeys'),
         * we will now retrieve the "linked records" too, if any.
         */
        for (ComplexObject sourceKey : sourceKeys.keySet()) {
            /* Conditions selecting the linked records that reference this source key. */
            ComplexObject conditions = new ComplexObject();
            // The reference maps each foreign key attribute of the linked table to the referenced
            // attribute. For example, {dept_id -> id} and source key {id=3} give the condition
            // {dept_id=3}.
            for (String attribute : reference.keySet()) {
                conditions.put(attribute, sourceKey.get(reference.get(attribute)));
            }

            String linkedComplexObjectQuery = codeGenerator.generateSelectFromWhereCode(
                    linkedSignature.getAttributeNames(), linkedSignature.getName(), conditions);
            complexObjectFetcher.setSql(linkedComplexObjectQuery);
            Multiset<ComplexObject> S = collectionToMultiset(complexObjectFetcher.fetch());
            /*
             * Place the recordset representing the linked records of the tuples that belong to the
             * original tuples set into a list, so we can do groupwise comparisons later.
             */
            S_list.add(S);
            /*
             * Create the set S', which is the set S with the foreign key values replaced by the
             * fused key.
             */
            if (fusedKey != null) { /* otherwise, no key to replace with */
                // With a null fused key, no S' set is built and no solution is computed. The
                // fetched records still go into S_list, so they all remain in linkedKeySet and are
                // deleted at the end.
                Multiset<ComplexObject> S_bullet = foreignKeyUpdate(S, reference, fusedKey);
                /*
                 * Next, the duplicates in these S' sets need to be determined further. We only want
                 * duplicates by using the primary key as criterium for filtering out the duplicates.
                 * Consequently, this implies that we need to perform a projection from the whole
                 * ComplexObjects of S' to the records that only have the primary keys and use that as a
                 * value in the duplicates multiset.
                 */
                Multiset<ComplexObject> S_bullet_proj = project(S_bullet, linkedSignature
                        .getPrimaryKey());
                /* T' has the duplicate set S' as its elements. */
                S_bullet_list.add(S_bullet);
                // T' gets one multiset per source key. The second level fuser picks among these
                // groups, not among single records.
                T_dups.add(S_bullet_proj);
            }
        }
        /*
         * Create a helper set used when inserting records, to determine if the record already
         * exists.
         */
        HashSet<ComplexObject> linkedKeySet = new HashSet<>();
        // linkedKeySet starts with every existing linked primary key. Updated keys are removed
        // from it below, and whatever remains is deleted at the end of this method.
        for (Multiset<ComplexObject> S : S_list) {
            for (ComplexObject r : S.keySet()) {
                linkedKeySet.add(ComplexObjectManipulator.project(r, linkedSignature
                        .getPrimaryKey()));
            }
        }
        /*
         * Resolve the duplicates and generate the statements that apply the resolved records.
         */
        if (fusedKey != null) {
            // The second level fuser must be set whenever a non-null fused key reaches this point.
            // It chooses among the primary-key projections, one multiset per source key.
            solution = secondLevelFuser.fuse(T_dups);
            /*
             * Flesh out the solution. For this, we need to know from which source the elements in
             * the solution were derived, as the modifications now consist of updating the tuple
             * without violating the foreign key restriction.
             */
            /* The source indicator holds the foreign key values taken from the fused key. */
            ComplexObject sourceIndicator = new ComplexObject();
            // These are the foreign key values every rewritten record will carry. For example,
            // fusedKey {id=7} with reference {dept_id -> id} gives {dept_id=7}. In choice mode,
            // the source that already pointed at the fused key wins.
            for (String attribute : reference.keySet()) {
                sourceIndicator.put(attribute, fusedKey.get(reference.get(attribute)));
            }
            for (ComplexObject solutionComplexObject : solution.keySet()) {
                /*
                 * The conflict set holds the source records from which this element of the
                 * solution derives.
                 */
                Multiset<ComplexObject> conflictSet = new Multiset<>();
                for (Multiset<ComplexObject> S : S_list) {
                    for (ComplexObject sourceComplexObject : S.keySet()) {
                        // A source record belongs to this conflict set when the solution element
                        // is a projection of it after its foreign key has been rewritten to the
                        // fused key.
                        if (solutionComplexObject.isProjectionOf(foreignKeyUpdate(sourceComplexObject,
                                reference, fusedKey))) {
                            conflictSet.add(sourceComplexObject);
                        }
                    }
                }
                /* The solution should be augmented by performing completion on T*. */
                for (String attribute : linkedSignature.keySet()) {
                    /* If we should complete the record... */
                    if (!linkedSignature.getPrimaryKey().contains(attribute)) {
                        /* But we should do so without any constraint violations! */
                        if (reference.keySet().contains(attribute)) { /* we have a foreign key */
                            // Foreign key columns always take the fused key's values, so the
                            // completed record references the row that survives the fusion.
                            // Primary key columns keep the values chosen by the second level
                            // fuser.
                            solutionComplexObject.put(attribute, fusedKey.get(reference.get(attribute)));
                        } else { /* any other attribute */
                            // Every other non-key column is resolved over the conflict set
                            // according to resolutionMode.
                            solutionComplexObject.put(attribute, complete(conflictSet, attribute, sourceIndicator));
                        }
                    }
                }
            }
            for (ComplexObject r : solution.keySet()) {
                ComplexObject recordKey = ComplexObjectManipulator.project(r, linkedSignature
                        .getPrimaryKey());
                String statement = "";
                // When the primary key contains foreign key attributes, the rewritten key is
                // usually new. For example, (dept_id=3, emp_no=1) becomes (7, 1), which is
                // inserted, while the old key stays in linkedKeySet and is deleted later.
                if (linkedKeySet.contains(recordKey)) {
                    statement = codeGenerator.generateUpdateCode(r, linkedSignature.getName(), recordKey);
                    if (!isTrivialUpdate(statement)) {
                        sqlScript.add(statement);
                    }
                    /*
                     * Records that stay in linkedKeySet will be deleted later, so an updated record
                     * is taken out of it.
                     */
                    linkedKeySet.remove(recordKey);
                } else {
                    statement = codeGenerator.generateInsertCode(r, linkedSignature.getName());
                    sqlScript.add(statement);
                }
            }
        }
        /*
         * For each newly inserted or changed tuple r recursively call propagate(r.getPrimaryKey,
         * T-1)
         */
        Set<String> linkedKeyAttributes = new HashSet<>();
        // The grouping key is the linked primary key minus the foreign key attributes. For
        // example, with primary key {dept_id, emp_no} and reference {dept_id -> id}, the rows
        // (dept_id=3, emp_no=1) and (dept_id=7, emp_no=1) both group under {emp_no=1}, because
        // they collapse into one row once dept_id is rewritten.
        Set<String> projLinkedKeyAttributes = new HashSet<>();
        linkedKeyAttributes.addAll(linkedSignature.getPrimaryKey());
        projLinkedKeyAttributes.addAll(linkedSignature.getPrimaryKey());
        projLinkedKeyAttributes.removeAll(reference.keySet());
        Map<ComplexObject, Multiset<ComplexObject>> recursiveMap = new HashMap<>();
        /*
         * All linked records complexObjectified, grouped in a map by their key without the foreign
         * key attributes, so groupwise comparisions can take place.
         */
        for (Multiset<ComplexObject> S : S_list) {
            for (ComplexObject linkedComplexObject : S.keySet()) {
                ComplexObject linkedProjection = ComplexObjectManipulator.project(linkedComplexObject,
                        projLinkedKeyAttributes);
                if (!recursiveMap.containsKey(linkedProjection)) {
                    recursiveMap.put(linkedProjection, new Multiset<ComplexObject>());
                }
                recursiveMap.get(linkedProjection).add(
                        ComplexObjectManipulator.project(linkedComplexObject, linkedKeyAttributes));
            }
        }
        for (ComplexObject record : recursiveMap.keySet()) {
            boolean rPropagated = false;
            // Only the first solution element whose projection matches the group is propagated as
            // the new fused key. The group's original keys become the source keys of the next
            // level.
            for (ComplexObject sComplexObject : solution.keySet()) {
                if (ComplexObjectManipulator.project(sComplexObject, record.keySet()).equals(record)
                        && !rPropagated) {
                    propagate(linkedSignature, recursiveMap.get(record), sComplexObject);
                    rPropagated = true;
                }
            }
            /*
             * record exists in S_list but not in solution -> null
             */
            if (!rPropagated) {
                // A group with no matching solution element is propagated with a null fused key.
                // When fusedKey is null the solution stays empty, so every group takes this path
                // and the whole referencing subtree is deleted, not rewritten.
                propagate(linkedSignature, recursiveMap.get(record), null);
            }
        }
        /* Delete records in T which are not modified or added again. */
        for (Multiset<ComplexObject> S : S_list) {
            // These deletes are emitted after the recursive propagate calls above, so the
            // statements that repoint or remove the rows referencing these records come earlier in
            // the script.
            for (ComplexObject r : S.keySet()) {
                if (linkedKeySet.contains(ComplexObjectManipulator.project(r, linkedSignature.getPrimaryKey()))) {
                    sqlScript.add(codeGenerator.generateDeleteCode(r, linkedSignature));
                }
            }
        }
    }

    /**
     * Is the conflict set conflictual wrt to the specified attribute or are all elements identical
     * (or NULL-type elements) ?
     *
     * @param conflictSet the set of conflicting complex objects.
     * @param attribute the attribute to check.
     */
    protected boolean isConflict(Multiset<ComplexObject> conflictSet, String attribute) {
        /*
         * Project the attribute column out of the set.
         */
        Multiset<ComplexObject> localConflictSet = project(conflictSet, attribute);
        /*
         * If this result contains only one element, it's the same.
         */
        if (localConflictSet.size() == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Execute the completion operation for this attribute column of the solution record.
     *
     * @param conflictSet the set of conflicting complex objects.
     * @param attribute the attribute to complete.
     * @param sourceIndicator the foreign key values of the fused key.
     */
    protected Object complete(Multiset<ComplexObject> conflictSet, String attribute,
            ComplexObject sourceIndicator) {
        /* Project the attribute column out of the set. */
        Multiset<ComplexObject> localConflictSet = project(conflictSet, attribute);
        /* If this result contains only one element, it's the same. */
        if (localConflictSet.size() == 1) {
            // When all sources agree on this attribute, that value is used whatever the resolution
            // mode.
            ComplexObject r = localConflictSet.keySet().iterator().next();
            return r.get(attribute);
        } else {
            switch (resolutionMode) {
                case RESOLUTION_BY_CHOICE:
                    /* Find the complex object from which we got the qualifying identifier value. */
                    for (ComplexObject alternative : conflictSet.keySet()) {
                        // Choice mode takes the first alternative whose foreign key values match
                        // the fused key, and gives null when none match.
                        if (sourceIndicator.isProjectionOf(alternative)) {
                            return alternative.get(attribute);
                        }
                    }
                    return null;
                case RESOLUTION_BY_MERGE:
                    // Merge mode requires conflictResolver to be set.
                    return conflictResolver.fuse(localConflictSet).get(attribute);
                case RESOLUTION_BY_SET_NULL:
                    return null;
            }
        }
        // A resolutionMode outside 1 to 3 also yields null.
        return null;
    }

    /**
     * Set all foreign key attributes of all elements in the set to the same object. This operation
     * should occur inside the multiset.
     *
     * @param m the multiset to be replaced.
     * @param reference the reference we need to substitute for.
     * @param fusedKey the record we need to substitute with. The substitution is performed by
     * substituting the join attribute of the reference with the curresponding values in the
     * complexObject.
     * @return the multiset with attributes replaced by the fused ComplexObject record.
     */
    protected Multiset<ComplexObject> foreignKeyUpdate(Multiset<ComplexObject> m,
            Reference reference, ComplexObject fusedKey) {
        Multiset<ComplexObject> updatedMultiset = new Multiset<>();
        for (ComplexObject record : m.keySet()) {
            updatedMultiset.add(foreignKeyUpdate(record, reference, fusedKey));
        }
        return updatedMultiset;
    }

    /**
     * Set all foreignkey attributes of all elements in the set to the same object.
     *
     * @param record the record to be replaced.
     * @param reference the reference we need to substitute for.
     * @param fusedKey the record we need to substitute with. The substitution is performed by
     * substituting the join attribute of the reference with the curresponding values in the
     * complexObject.
     * @return record with attributes replaced by the fused ComplexObject record.
     */
    protected ComplexObject foreignKeyUpdate(ComplexObject record, Reference reference,
            ComplexObject fusedKey) {
        // A new ComplexObject is returned; the input record's map itself is left unchanged.
        ComplexObject updatedComplexObject = new ComplexObject();
        updatedComplexObject.putAll(record);
        for (String foreignKeyAttribute : reference.keySet()) {
            updatedComplexObject.put(foreignKeyAttribute,
                    fusedKey.get(reference.get(foreignKeyAttribute)));
        }
        return updatedComplexObject;
    }

    /**
     * Projects every element of the multiset on the given attributes.
     *
     * @param m the multiset to project.
     * @param attributes the attributes to keep.
     * @return the projected multiset.
     */
    protected Multiset<ComplexObject> project(Multiset<ComplexObject> m, Set<String> attributes) {
        Multiset<ComplexObject> projectedMultiset = new Multiset<>();
        for (ComplexObject record : m.keySet()) {
            ComplexObject projected = ComplexObjectManipulator.project(record, attributes);
            projectedMultiset.add(projected);
        }
        return projectedMultiset;
    }

    protected Multiset<ComplexObject> project(Multiset<ComplexObject> m, String attribute) {
        Multiset<ComplexObject> projectedMultiset = new Multiset<>();
        Set<String> attributes = new HashSet<>();
        attributes.add(attribute);
        for (ComplexObject record : m.keySet()) {
            ComplexObject projected = ComplexObjectManipulator.project(record, attributes);
            projectedMultiset.add(projected);
        }
        return projectedMultiset;
    }

    /**
     * Convert a java.util.Collection to a Multiset.
     *
     * @param collection the collection to be converted
     * @return the converted Multiset
     */
    public Multiset<ComplexObject> collectionToMultiset(Collection<ComplexObject> collection) {
        Multiset<ComplexObject> multiset = new Multiset<>();
        for (ComplexObject t : collection) {
            multiset.add(t);
        }
        return multiset;
    }

    /**
     * Selects the reference of the linked table that points to the target table.
     *
     * @param targetSignature the target table.
     * @param linkedSignature the linked table, representation of the target in the referencing
     * table.
     * @return the reference relation between the two targets, or null if there is none.
     */
    protected Reference getReference(Signature targetSignature, Signature linkedSignature) {
        List<Reference> references = linkedSignature.getReferences();
        for (int i = 0; i < references.size(); i++) {
            Reference reference = references.get(i);
            // Matching is by table name only. When the linked table has several references to the
            // target, only the first one in its list is used.
            if (reference.getReferenced().getName().equals(targetSignature.getName())) {
                return reference;
            }
        }
        return null;
    }

    /**
     * Get the SQL script itself.
     *
     * @return the generated SQL statements.
     */
    public ArrayList<String> getSqlScript() {
        return sqlScript;
    }

    public Fuser<ComplexObject> getFirstLevelFuser() {
        return firstLevelFuser;
    }

    public void setFirstLevelFuser(Fuser<ComplexObject> firstLevelFuser) {
        this.firstLevelFuser = firstLevelFuser;
    }

    public Fuser<ComplexObject> getConflictResolver() {
        return conflictResolver;
    }

    public void setConflictResolver(Fuser<ComplexObject> conflictResolver) {
        this.conflictResolver = conflictResolver;
    }

    public Fuser<Multiset<ComplexObject>> getSecondLevelFuser() {
        return secondLevelFuser;
    }

    public void setSecondLevelFuser(Fuser<Multiset<ComplexObject>> secondLevelFuser) {
        this.secondLevelFuser = secondLevelFuser;
    }

    public DBBinder getBinder() {
        return binder;
    }

    /**
     * Sets the binder, which defines the database to operate on.
     *
     * @param binder the binder.
     */
    @XmlElement(name = "DatabaseBinder", required = true)
    public final void setBinder(DBBinder binder) {
        this.binder = binder;
        if (binder != null) {
            // Binding through this setter also tells the code generator which vendor to emit SQL
            // for and gives the fetcher its binder.
            codeGenerator.setVendor(binder.getConnectionInfo().getVendor());
            complexObjectFetcher.setBinder(binder);
        }
    }

    public int getResolutionMode() {
        return resolutionMode;
    }

    public void setResolutionMode(int resolutionMode) {
        this.resolutionMode = resolutionMode;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isPropagate() {
        return propagate;
    }

    public void setPropagate(boolean propagate) {
        this.propagate = propagate;
    }

    /*
     * An update is trivial when its set clause only assigns the values already required by its
     * where clause.
     */
    protected boolean isTrivialUpdate(String statement) {
        String copy = statement.toLowerCase();
        if (copy.startsWith("update ")) {
            // An update counts as trivial when its set clause, with ", " read as " and ", equals
            // its where clause. For example, "update t set a = 1, b = 2 where a = 1 and b = 2;"
            // gives "a = 1 and b = 2" on both sides and is skipped. This only matches when the
            // where clause lists the same pairs in the same order as the set clause.
            String setClause = copy.substring(copy.indexOf(" set "), copy.indexOf(" where "))
                    .replace(" set ", "").replace(", ", " and ").trim();
            String whereClause = copy.substring(copy.indexOf(" where ")).replace(" where ", "")
                    .replace(";", "").trim();
            if (setClause.equals(whereClause)) {
                return true;
            }
        }
        return false;
    }
}
