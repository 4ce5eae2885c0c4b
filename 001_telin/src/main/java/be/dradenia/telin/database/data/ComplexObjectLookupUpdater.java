/*
 * Loads ComplexObjects into a target table. A row is updated when its lookup-key values are
 * already known, and otherwise inserted through the parent inserter. Preparation reads the
 * lookup-key and key columns of the whole target table into mapOfKeys, keyed by the projected
 * lookup-key values. It also prepares one single-attribute UPDATE per signature attribute, built
 * from that attribute and the lookup key. load then checks the in-memory map, not the database, so
 * rows written elsewhere after preparation go unseen. Inserted rows are added to the map so that
 * later objects with the same key become updates.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.etl.AttributeStatementStub;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Will lookup a record to an index signature prior to inserting. If the
 * combination of some values (<i>the lookupkey</i>) is already present, it will
 * update the non-null values of the existing record matching the
 * lookup-key; otherwise the record is inserted.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ComplexObjectLookupUpdater")
@XmlRootElement(name = "ComplexObjectLookupUpdater")
public class ComplexObjectLookupUpdater extends ComplexObjectInserter {

    /**
     * Statement type under which the per-attribute update statements are registered and later
     * found through AttributeStatementStub.
     */
    private static final int ATTRIBUTE_UPDATE_STATEMENT = 2;
    /**
     * With an empty lookup key no update statements are prepared and load never adds entries to
     * mapOfKeys.
     */
    protected final ArrayList<String> lookupKey;
    /**
     * When false, an object whose lookup key is not in mapOfKeys is skipped and load returns null.
     */
    protected boolean insertOnEmptyLookup = true;
    /**
     * Maps projected lookup-key values to the other projected columns of that row; lookups depend
     * on ComplexObject's equals and hashCode.
     */
    protected Map<ComplexObject, ComplexObject> mapOfKeys = new HashMap<ComplexObject, ComplexObject>();
    /**
     * Set by collectAttributes to the name of a key attribute; load stores and reads generated
     * keys under this name.
     */
    protected String primaryKey;

    /**
     * No-arg constructor for JAXB. Nothing is prepared until a binder and signature are set and
     * prepare runs.
     */
    public ComplexObjectLookupUpdater() {
        super();
        this.lookupKey = new ArrayList<String>();
    }

    public ComplexObjectLookupUpdater(DBBinder binder, Signature targetSignature) {
        this(binder, targetSignature, new ArrayList<String>());
    }

    /**
     * The super constructor already runs this class's prepare while lookupKey is still null, which
     * skips the lookup. The lookup part of prepare runs here once lookupKey is assigned.
     */
    public ComplexObjectLookupUpdater(DBBinder binder, Signature targetSignature, ArrayList<String> lookupKey) {
        super(binder, targetSignature);
        this.lookupKey = lookupKey;
        try {
            prepareLookup();
        } catch (SQLException ex) {
            Logger.getLogger(ComplexObjectLookupUpdater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void prepare() throws SQLException {
        super.prepare();
        prepareLookup();
    }

    /**
     * Does nothing while lookupKey is null. Each call adds rows to mapOfKeys without clearing it,
     * and rows with the same lookup values overwrite earlier ones.
     */
    private void prepareLookup() throws SQLException {
        ArrayList<String> attributeContainer;
        if (lookupKey != null) {
            doLookup();
            for (String attributeName : targetSignature.keySet()) {
                //create an update statement for each single attribute
                attributeContainer = new ArrayList<String>();
                attributeContainer.add(attributeName);
                if (lookupKey != null && !lookupKey.isEmpty()) {
                    statementManager.addAttributeStatement(ATTRIBUTE_UPDATE_STATEMENT,
                            attributeName,
                            targetConnection.prepareStatement(codeGenerator.prepareUpdateWhereCode(attributeContainer,
                            targetSignature.getName(), lookupKey), PreparedStatement.RETURN_GENERATED_KEYS));
                }
            }
        }
    }

    @Override
    public Comparable load(ComplexObject object) throws Exception {
        ComplexObject lookupKeyValues;
        List parameters;
        StatementStub stub;

        lookupKeyValues = new ComplexObject();
        // Without a lookup key the projection stays empty, and an empty projection passes
        // lookupValueCheck.
        if (lookupKey != null && !lookupKey.isEmpty()) {
            lookupKeyValues = ComplexObjectManipulator.project(object, lookupKey);
        }
        if (lookupValueCheck(lookupKeyValues) == false) {
            throw new Exception("Invalid lookupkey: null or empty field in lookup key " + lookupKeyValues);
        } else {
            // Membership is checked against the rows read at preparation plus the keys added by
            // earlier inserts in this run.
            if (mapOfKeys.containsKey(lookupKeyValues)) {
                //update every non-null attribute of the matching record
                for (String attributeName : object.keySet()) {
                    // Null attributes are skipped, so an update never blanks a column. Example:
                    // with lookup key [code] and object {code: A1, name: X, note: null}, name runs
                    // with parameters (X, A1), code runs with (A1, A1), and note is left
                    // untouched.
                    if (object.get(attributeName) != null && lookupKey != null && !lookupKey.isEmpty()) {
                        parameters = new ArrayList();
                        parameters.add(object.get(attributeName));
                        for (String lookupAttribute : lookupKey) {
                            parameters.add(object.get(lookupAttribute));
                        }
                        stub = new AttributeStatementStub(ATTRIBUTE_UPDATE_STATEMENT, parameters, attributeName);
                        // A failed attribute update is logged and the loop goes on to the next
                        // attribute.
                        try {
                            statementManager.executeStatement(stub, targetSignature);
                        } catch (SQLException ex) {
                            Logger.getLogger(ComplexObjectLookupUpdater.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } else if (insertOnEmptyLookup) {
                //insert, using super-method.
                Comparable generatedKey = super.load(object);
                // Recording the generated key under primaryKey makes a later object with the same
                // lookup values an update, and load then returns this key.
                if (lookupKey != null && !lookupKey.isEmpty()) {
                    ComplexObject mapValue = new ComplexObject();
                    mapValue.put(primaryKey, generatedKey);
                    mapOfKeys.put(lookupKeyValues, mapValue);
                }
                return generatedKey;
            }
        }
        // For updated rows the returned key comes from the map: either the value read by doLookup
        // or the key generated by an earlier insert.
        if (lookupKey != null && !lookupKey.isEmpty() && mapOfKeys.containsKey(lookupKeyValues)) {
            return (Comparable) mapOfKeys.get(lookupKeyValues).get(primaryKey);
        } else {
            return null;
        }
    }

    /**
     * This method performs a check upon null/invalid lookup keys. It
     * returns false if any value is null or a blank string.
     *
     * @param lookupKeyValues
     * @return
     */
    public boolean lookupValueCheck(ComplexObject lookupKeyValues) {
        // Only null values and whitespace-only strings fail; non-string values such as 0 pass.
        Object lookupValue;
        //for each attribute in lookup key
        for (String lookupAttribute : lookupKeyValues.keySet()) {
            lookupValue = lookupKeyValues.get(lookupAttribute);
            if (lookupValue == null || (lookupValue instanceof String && lookupValue.toString().trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<String> getLookupKey() {
        return lookupKey;
    }

    public boolean isInsertOnEmptyLookup() {
        return insertOnEmptyLookup;
    }

    public void setInsertOnEmptyLookup(boolean insertOnEmptyLookup) {
        this.insertOnEmptyLookup = insertOnEmptyLookup;
    }

    /**
     * Requires a non-null lookupKey; prepareLookup calls this only after its null check. When
     * there are several key attributes, the iteration order of getAttributeNames decides which one
     * becomes primaryKey.
     */
    protected Set<String> collectAttributes() {
        Set<String> projection = new HashSet<String>();
        projection.addAll(lookupKey);
        for (String attributeName : targetSignature.getAttributeNames()) {
            if (targetSignature.isKeyAttribute(attributeName)) {
                projection.add(attributeName);
                //the last key attribute is kept as primary key.
                primaryKey = attributeName;
            }
        }
        return projection;
    }

    /**
     * Reads every row of the target table, selecting only lookup-key and key columns. It uses a
     * ComplexObjectFetcher in automatic mode, which obtains and closes its own connection rather
     * than using targetConnection. Fetch errors are only logged by the fetcher, so the map may be
     * partly filled and the missing rows would be inserted again.
     */
    protected void doLookup() {
        DMLGenerator fetchCodeGenerator = new DMLGenerator();
        fetchCodeGenerator.setVendor(targetBinder.getConnectionInfo().getVendor());
        Set<String> projection = collectAttributes();
        Set<String> projectionWithoutLookupKey = new HashSet<String>();
        projectionWithoutLookupKey.addAll(projection);
        projectionWithoutLookupKey.removeAll(lookupKey);
        String sql = fetchCodeGenerator.generateSelectFromCode(projection, targetSignature.getName(), false);
        ComplexObjectFetcher fetcher = new ComplexObjectFetcher(sql, targetBinder);
        List<ComplexObject> listOfObjects = fetcher.fetch();
        ComplexObject lookupKeyValues, otherValues;
        //puts data in a map
        for (ComplexObject object : listOfObjects) {
            lookupKeyValues = ComplexObjectManipulator.project(object, lookupKey);
            otherValues = ComplexObjectManipulator.project(object, projectionWithoutLookupKey);
            // If several rows share the same lookup values, the last row read wins.
            mapOfKeys.put(lookupKeyValues, otherValues);
        }
    }
}
