package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.StatementStub;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.transformator.CalendarTruncator;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The DimensionUpdater implements a Type I and II Slowly Changing Dimension technique.
 * Attributes need to be tagged with "overwrite", "version" or "ignore" in the attributeTypeMap.
 * Afterwards, SCD-style updates can automatically be performed; new values will be added
 * if possible and future updates can occur depending on the specific value of each attribute type.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "DimensionUpdater")
@XmlRootElement(name = "DimensionUpdater")
public class DimensionUpdater extends ETLUpdater {

    /**
     * Column names the dimension table must have; load also reads "natural_key" and
     * "technical_key" from every record.
     */
    public final static String VERSION = "version";
    public final static String VERSION_START = "version_start";
    public final static String VERSION_END = "version_end";
    public final static String IS_LAST_VERSION = "is_last_version";
    public final static String PARENT_KEY = "parent_key";

    /**
     * Values accepted in attributeTypeMap. They are trimmed before matching, and any other value
     * is treated like ignore.
     */
    public final static String POLICY_VERSION = "version";
    public final static String POLICY_OVERWRITE = "overwrite";
    public final static String POLICY_IGNORE = "ignore";

    /**
     * Keys under which prepare registers each prepared statement and under which StatementStub
     * selects it again.
     */
    public final static int DIMENSION_SCD_UPDATE = 0;
    public final static int DIMENSION_VALIDITY_START_UPDATE = 1;
    public final static int DIMENSION_VALIDITY_END_UPDATE = 2;
    public final static int DIMENSION_INSERT_VERSION = 3;
    public final static int DIMENSION_VERSION_NUMBER_UPDATE = 4;
    public final static int DIMENSION_RECENCY_UPDATE = 5;

    //map that tells which method to perform when a slowly-changing dimension attribute changes (version, overwrite, ignore)
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "AttributeTypeMap")
    private HashMap<String, String> attributeTypeMap;

    /**
     * Normalises both the generated version start and the open-ended end date.
     */
    private final CalendarTruncator truncator = new CalendarTruncator();
    
    public DimensionUpdater(HashMap<String, String> attributeTypeMap) {
        super();
        this.attributeTypeMap = attributeTypeMap;
    }

    /**
     * No-arg constructor for JAXB. attributeTypeMap stays null until it is set, and prepare
     * iterates over it.
     */
    public DimensionUpdater() {
        super();
    }

    /**
     * Loads the dimension transactions.
     * @param targetSignature - The signature of the dimension.
     * @param sourceRecords - The records that need to be inserted.
     * @param targetConnection - The connection to the target database.
     * @param targetLookupFetcher - The fetcher that allows dimension record lookups.
     * @param targetBinder - The binder that is assigned for the dimension.
     * @return - Always true
     * @throws SQLException - Forward warning from JDBC.
     */
    @Override
    public boolean load(Signature targetSignature, List<ComplexObject> sourceRecords, Connection targetConnection, ComplexObjectFetcher targetLookupFetcher, DBBinder targetBinder) throws SQLException {
        // Runs before the null and empty checks, so statements are prepared on every call, even
        // when there are no records.
        try {
        prepare(targetSignature, targetConnection);
        if (targetSignature != null && sourceRecords != null && sourceRecords.size() > 0) {
            // Existing versions grouped by natural key. The map is updated as versions are
            // inserted, so later groups in the same batch (and children resolving a parent) see
            // versions added earlier.
            Map<Comparable, LinkedList<ComplexObject>> mapOfVersions = lookupAllVersions(sourceRecords, "natural_key", targetSignature, targetLookupFetcher);
            // Parents loaded by an earlier batch can lie outside this batch's key range, so the
            // parents not found yet are looked up by their own range.
            if (targetSignature.containsKey(PARENT_KEY)) {
                List<ComplexObject> withParentNotFound = new ArrayList<>();
                for (ComplexObject o : sourceRecords)
                    if (o.get(PARENT_KEY) != null && !mapOfVersions.containsKey(o.get(PARENT_KEY)))
                        withParentNotFound.add(o);
                if (!withParentNotFound.isEmpty())
                    lookupAllVersions(withParentNotFound, PARENT_KEY, targetSignature, targetLookupFetcher).forEach(mapOfVersions::putIfAbsent);
            }

            // The grouping loop below needs records of one natural key to be adjacent and in start
            // order. With a parent key, parents must also come before children, so the parent's
            // versions are already in mapOfVersions when a child's parent key is resolved.
            if (targetSignature.containsKey(PARENT_KEY))
                recursiveHierarchySort(sourceRecords);
            else
                regularSort(sourceRecords);

            int recordIndex = 0;
            // Set once per call if any record had no start; the single warning is printed after
            // all groups.
            boolean emptyVersionStart = false;
            while (recordIndex < sourceRecords.size()) {
                Comparable naturalKey = (Comparable) sourceRecords.get(recordIndex).get("natural_key");
                LinkedList<ComplexObject> versions = new LinkedList<>();
                boolean stop = false;
                // Collects the run of consecutive records sharing naturalKey. This relies on the
                // sort, and the key must not be null.
                while (!stop && recordIndex < sourceRecords.size()) {
                    Comparable key = (Comparable) sourceRecords.get(recordIndex).get("natural_key");
                    if (key.equals(naturalKey)) {
                        versions.add(sourceRecords.get(recordIndex));
                        recordIndex = recordIndex + 1;
                    } else {
                        stop = true;
                    }
                }
                LinkedList<ComplexObject> currentVersions;
                if (mapOfVersions.containsKey(naturalKey)) {
                    currentVersions = mapOfVersions.get(naturalKey);
                } else {
                    currentVersions = new LinkedList<>();
                }

                for (int i = 0; i < versions.size(); i++) {
                    ComplexObject newVersion = versions.get(i);

                    Calendar newVersionStart = (Calendar) newVersion.get(VERSION_START);
                    // A missing start defaults to the current time, truncated. It is written back
                    // into the record, so the insert stores it too.
                    if (newVersionStart == null) {
                        newVersionStart = Calendar.getInstance();
                        newVersionStart = truncator.transform(newVersionStart);
                        newVersion.put(VERSION_START, newVersionStart);
                        emptyVersionStart = true;
                    }

                    //replace the natural parent key by the technical key of the matching parent version
                    if (targetSignature.containsKey(PARENT_KEY) && newVersion.get(PARENT_KEY) != null) {
                        Comparable naturalParentKey = (Comparable) newVersion.get(PARENT_KEY);
                        LinkedList<ComplexObject> parentVersions = mapOfVersions.get(naturalParentKey);
                        boolean foundParentVersion = false;
                        for (int j = 0; j < parentVersions.size(); j++) {
                            ComplexObject parentVersion = parentVersions.get(j);
                            Calendar parentVersionStart = (Calendar) parentVersion.get(VERSION_START);
                            Calendar parentVersionEnd = (Calendar) parentVersion.get(VERSION_END);
                            // A newest version is stored with its end equal to its own start (see
                            // lines 185 and 218), so its interval is empty. The third clause lets
                            // a child that starts exactly at the last parent version's end still
                            // match it.
                            if (newVersionStart.after(parentVersionStart) && newVersionStart.before(parentVersionEnd) ||
                                    newVersionStart.compareTo(parentVersionStart) == 0 && newVersionStart.before(parentVersionEnd) ||
                                    (j == parentVersions.size() - 1 && newVersionStart.compareTo(parentVersionEnd) == 0)) {
                                Comparable parentVersionPrimaryKey = (Comparable) parentVersion.get("technical_key");
                                newVersion.put(PARENT_KEY, parentVersionPrimaryKey);
                                foundParentVersion = true;
                                break;
                            }
                        }
                        // If no interval matches, the newest parent version is used. If the parent
                        // has no versions, the natural parent key is left in place.
                        if (!parentVersions.isEmpty() && !foundParentVersion) {
                            Comparable parentVersionPrimaryKey = (Comparable) parentVersions.get(parentVersions.size() - 1).get("technical_key");
                            newVersion.put(PARENT_KEY, parentVersionPrimaryKey);
                        }

                    }

                    // Places the new start among the existing versions. Before the first version
                    // sets versionAfter. At or after the end of the last version sets
                    // versionBefore. Inside some version's interval, both stay null and the record
                    // changes nothing. An empty list is handled by the last branch.
                    ComplexObject versionBefore = null;
                    ComplexObject versionAfter = null;
                    Integer versionBeforeIndex = null;
                    for (int j = 0; j < currentVersions.size(); j++) {
                        ComplexObject version = currentVersions.get(j);
                        Calendar versionStart = (Calendar) version.get(VERSION_START);
                        Calendar versionEnd = (Calendar) version.get(VERSION_END);
                        if (j == 0 && newVersionStart.before(versionStart)) {
                            versionAfter = version;
                            break;
                        }
                        if ((newVersionStart.after(versionStart) && newVersionStart.before(versionEnd)) ||
                                newVersionStart.compareTo(versionStart) == 0 && newVersionStart.before(versionEnd)) {
                            break;
                        } else if (j == currentVersions.size() - 1 && (newVersionStart.after(versionEnd) || newVersionStart.compareTo(versionEnd) == 0)) {
                            versionBefore = version;
                            versionBeforeIndex = j;
                        }
                    }

                    // The new start is at or after the newest version, so the record is compared
                    // against that version.
                    if (versionBefore != null) {
                        SCDAction actions = compareVersions(versionBefore, newVersion);
                        //action 1: overwrite attributes
                        if (actions.mustDoAction(1))
                            scdUpdate(actions.getOverwriteAttributes(), newVersion, currentVersions, targetSignature);
                        //action 2: insert a new version
                        if (actions.mustDoAction(2)) {
                            // The version number equals the list position. For example, with
                            // existing versions 0, 1 and 2, versionBeforeIndex is 2 and the new
                            // version becomes 3.
                            Integer newVersionNumber = versionBeforeIndex + 1;
                            setVersionNumber(newVersion, newVersionNumber);

                            // End equal to start marks this as the open newest version.
                            setEndDate(newVersion, newVersionStart);
                            setIsLastVersion(newVersion, Boolean.TRUE);

                            //perform version insertion based on versionBeforeIndex
                            insertVersion(currentVersions, newVersion, targetSignature);

                            // Clears the database flag on the former newest version. Parameter
                            // order is new value, natural key, version number, matching the
                            // statement built in prepare.
                            List isLastVersionUpdateParameters = new ArrayList<>();
                            isLastVersionUpdateParameters.add(Boolean.FALSE);
                            isLastVersionUpdateParameters.add(naturalKey);
                            isLastVersionUpdateParameters.add(versionBeforeIndex);
                            StatementStub isLastVersionUpdateStub = new StatementStub(DIMENSION_RECENCY_UPDATE, isLastVersionUpdateParameters);
                            statementManager.executeStatement(isLastVersionUpdateStub, targetSignature);
                        }

                        // The former newest version's end becomes the new start, so its interval
                        // closes where the new record begins. versionBeforeIndex is passed as the
                        // database version number, which assumes version numbers equal list
                        // positions.
                        validityEndUpdate(currentVersions, versionBeforeIndex, newVersionStart, naturalKey, targetSignature);

                        //the case where the new version occurred before every existing version
                    } else if (versionAfter != null) {
                        // The new start lies before every existing version, so the record is
                        // compared against the earliest one.
                        SCDAction actions = compareVersions(versionAfter, newVersion);
                        if (actions.mustDoAction(1))
                            scdUpdate(actions.getOverwriteAttributes(), newVersion, currentVersions, targetSignature);
                        if (actions.mustDoAction(2)) {
                            // Inserted as version 0, ending where the earliest existing version
                            // starts, and never flagged as last.
                            setVersionNumber(newVersion, 0);
                            setEndDate(newVersion, (Calendar) versionAfter.get(VERSION_START));
                            setIsLastVersion(newVersion, Boolean.FALSE);

                            insertVersion(currentVersions, newVersion, targetSignature);
                        } else {
                            // Without a versioned change, no row is added; the earliest version's
                            // start is moved back to the new start instead.
                            validityStartUpdate(currentVersions, 0, newVersionStart, naturalKey, targetSignature);
                        }
                        //the case where there are no versions of this natural key in the dimension.
                    } else if (currentVersions.isEmpty()) {
                        setVersionNumber(newVersion, 0);
                        setEndDate(newVersion, newVersionStart);
                        setIsLastVersion(newVersion, Boolean.TRUE);

                        insertVersion(currentVersions, newVersion, targetSignature);
                    }

                }
                // Stored so later groups, including children looking up this key as a parent, see
                // the updated versions.
                mapOfVersions.put(naturalKey, currentVersions);
            }
            if (emptyVersionStart) {
                System.err.println("Warning: ETL processed dimension elements with empty version start!");
            }
        }
        } finally {
            statementManager.closeAll();
        }
        // Always true; failures surface only as SQLException.
        return true;

    }

    /**
     * Prepares the SQL statements.
     * @param targetSignature - The signature of the dimension.
     * @param targetConnection - The connection to the target database.
     * @throws SQLException
     */
    @Override
    protected void prepare(Signature targetSignature, Connection targetConnection) throws SQLException {
        //for each attribute, we need to add a prepared statement to do an overwrite type of SCD.
        for (String attributeName : attributeTypeMap.keySet()) {
            // One update per tagged attribute, filtered on natural_key only, so an overwrite
            // changes every version of that key.
            statementManager.addAttributeStatement(DIMENSION_SCD_UPDATE, attributeName, targetConnection.prepareStatement(
                    codeGenerator.prepareUpdateWhereCode(attributeName, targetSignature.getName(), "natural_key"), Statement.RETURN_GENERATED_KEYS));
        }

        //where clause on natural key and version
        List<String> whereNaturalKeyVersion = new ArrayList<String>();
        // Shared WHERE clause for the start, end and recency updates; parameters follow in this
        // order after the new value.
        whereNaturalKeyVersion.add("natural_key");
        whereNaturalKeyVersion.add(VERSION);

        //prepared statement to update validity start of a version
        List<String> validityStart = new ArrayList<String>();
        validityStart.add(VERSION_START);
        statementManager.addGenericStatement(DIMENSION_VALIDITY_START_UPDATE, targetConnection.prepareStatement(
                codeGenerator.prepareUpdateWhereCode(validityStart, targetSignature.getName(), whereNaturalKeyVersion), Statement.RETURN_GENERATED_KEYS));
        //prepared statement to update validity end of a version
        List<String> validityEnd = new ArrayList<String>();
        validityEnd.add(VERSION_END);
        statementManager.addGenericStatement(DIMENSION_VALIDITY_END_UPDATE, targetConnection.prepareStatement(
                codeGenerator.prepareUpdateWhereCode(validityEnd, targetSignature.getName(), whereNaturalKeyVersion), Statement.RETURN_GENERATED_KEYS));
        //prepared statement to insert a new version
        List<String> signatureAttributes = new ArrayList<String>();
        signatureAttributes.addAll(targetSignature.getAttributeNames());
        // Left out because the database generates it; insertVersion builds its parameters in this
        // same order without technical_key.
        signatureAttributes.remove("technical_key");
        statementManager.addGenericStatement(DIMENSION_INSERT_VERSION, targetConnection.prepareStatement(
                codeGenerator.prepareInsertCode(targetSignature.getName(), signatureAttributes), Statement.RETURN_GENERATED_KEYS));
        //prepared statement to update versions of a natural key with version higher than specified
        statementManager.addGenericStatement(DIMENSION_VERSION_NUMBER_UPDATE, targetConnection.prepareStatement(
                "UPDATE " + codeGenerator.escapeName(targetSignature.getName()) + " SET " + codeGenerator.escapeName(VERSION) +
                        "=" + codeGenerator.escapeName(VERSION) + " + 1" +
                        " WHERE " + codeGenerator.escapeName("natural_key") + " = ?" + " AND " + codeGenerator.escapeName(VERSION) + " >= ?", Statement.RETURN_GENERATED_KEYS));
        //prepared statement to update last version boolean
        List<String> isLastVersion = new ArrayList<String>();
        isLastVersion.add(IS_LAST_VERSION);
        statementManager.addGenericStatement(DIMENSION_RECENCY_UPDATE, targetConnection.prepareStatement(
                codeGenerator.prepareUpdateWhereCode(isLastVersion, targetSignature.getName(), whereNaturalKeyVersion), Statement.RETURN_GENERATED_KEYS));
    }

    /**
     * Sets the end date in a version.
     * @param version - The version that needs its end date modified.
     * @param endDate - The value of the end date.
     */
    protected void setEndDate(ComplexObject version, Calendar endDate) {
        // A null end means open-ended. Calendar months are zero-based, so month 11 is December.
        // clear() first removes the current time fields before truncation.
        if (endDate == null) {
            endDate = Calendar.getInstance();
            endDate.clear();
            endDate.set(9999, 11, 31);
            endDate = truncator.transform(endDate);
            version.put(VERSION_END, endDate);
        } else {
            version.put(VERSION_END, endDate);
        }
    }

    /**
     * Sets the version number in a version.
     * @param version - The version that needs its version number modified.
     * @param versionNumber - The value of the version number.
     */
    protected void setVersionNumber(ComplexObject version, Integer versionNumber) {
        version.put(VERSION, versionNumber);
    }

    /**
     * Sets the IS_LAST_VERSION flag in a version.
     * @param version - The version that needs its IS_LAST_VERSION flag modified.
     * @param isLastVersion - The value of IS_LAST_VERSION.
     */
    protected void setIsLastVersion(ComplexObject version, Boolean isLastVersion) {
        version.put(IS_LAST_VERSION, isLastVersion);
    }

    /**
     * A method that compares two versions and returns the SCD action that needs to be applied.
     * @param oldVersion - The nominal older version of the dimension field.
     * @param newVersion - The nominal newer version of the dimension field.
     * @return The SCD action that needs to be applied.
     */
    private SCDAction compareVersions(ComplexObject oldVersion, ComplexObject newVersion) {
        // Only attributes present in newVersion and tagged in attributeTypeMap are considered. One
        // result can ask for both actions.
        SCDAction scdAction = new SCDAction();

        for (String attributeName : newVersion.keySet()) {
            if (attributeTypeMap.containsKey(attributeName)) {
                String scdType = attributeTypeMap.get(attributeName);

                switch (scdType.trim()) {
                    // Overwrite: any difference triggers action 1 for that attribute, whether null
                    // to value, value to null, or unequal values.
                    case POLICY_OVERWRITE:
                        if (oldVersion.get(attributeName) == null && newVersion.get(attributeName) != null) {
                            scdAction.setAction(1);
                            scdAction.getOverwriteAttributes().add(attributeName);
                        }
                        if (oldVersion.get(attributeName) != null && newVersion.get(attributeName) == null) {
                            scdAction.setAction(1);
                            scdAction.getOverwriteAttributes().add(attributeName);
                        } else if (oldVersion.get(attributeName) != null && newVersion.get(attributeName) != null && !oldVersion.get(attributeName).equals(newVersion.get(attributeName))) {
                            scdAction.setAction(1);
                            scdAction.getOverwriteAttributes().add(attributeName);
                        }
                        break;
                    // Version: filling a previously null value is an overwrite, not a new version.
                    // Clearing or changing a value triggers action 2.
                    case POLICY_VERSION:
                        if (oldVersion.get(attributeName) == null && newVersion.get(attributeName) != null) {
                            scdAction.setAction(1);
                            scdAction.getOverwriteAttributes().add(attributeName);
                        }
                        if (oldVersion.get(attributeName) != null && newVersion.get(attributeName) == null) {
                            scdAction.setAction(2);
                        } else if (oldVersion.get(attributeName) != null && newVersion.get(attributeName) != null && !oldVersion.get(attributeName).equals(newVersion.get(attributeName))) {
                            scdAction.setAction(2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return scdAction;
    }

    /**
     * Performs SCD Type I changes on a number of attributes, replacing them if applicable.
     * @param overwriteNames - A Set of attribute names where old values are overwritten.
     * @param newVersion - The version where the new values can be found
     * @param currentVersions - The future values of the versions
     * @param targetSignature - The Signature of the dimension table.
     * @throws SQLException - Warning in the forward JDBC interaction
     */
    private void scdUpdate(Set<String> overwriteNames, ComplexObject newVersion, LinkedList<ComplexObject> currentVersions, Signature targetSignature) throws SQLException {
        // Parameter order is new value, then natural key. The database update hits all versions of
        // the key, and the in-memory versions are changed to match so later comparisons in this
        // batch see the new value.
        for (String attributeName : overwriteNames) {
            List parameters = new ArrayList();
            parameters.add(newVersion.get(attributeName));
            parameters.add(newVersion.get("natural_key"));
            StatementStub stub = new AttributeStatementStub(DIMENSION_SCD_UPDATE, parameters, attributeName);
            statementManager.executeStatement(stub, targetSignature);
            for (ComplexObject currentVersion : currentVersions) {
                currentVersion.put(attributeName, newVersion.get(attributeName));
                currentVersions.set(currentVersions.indexOf(currentVersion), currentVersion);
            }
        }
    }

    /**
     * Executes an insert of a new version.
     * @param currentVersions - The future values of the versions.
     * @param newVersion - The containing to-be-inserted values.
     * @param targetSignature - The Signature of the dimension table.
     * @throws SQLException - Warning in the forward JDBC interaction.
     */
    private void insertVersion(LinkedList<ComplexObject> currentVersions, ComplexObject newVersion, Signature targetSignature) throws SQLException {
        // Parameters follow the signature's attribute order minus technical_key, matching the
        // insert statement built in prepare.
        List insertParameters = new ArrayList();
        //we generate the insertion parameter ordered by the signature.
        for (String attributeName : targetSignature.getAttributeNames()) {
            if (!"technical_key".equals(attributeName)) { //we don't insert the technical key
                insertParameters.add(newVersion.get(attributeName));
            }
        }

        // The versions from the new version's number on move up one number in the database, as
        // they do in memory below.
        List versionNumberParameters = new ArrayList();
        versionNumberParameters.add(newVersion.get(NATURAL_KEY));
        versionNumberParameters.add(newVersion.get(VERSION));
        statementManager.executeStatement(new StatementStub(DIMENSION_VERSION_NUMBER_UPDATE, versionNumberParameters), targetSignature);

        StatementStub insertStub = new StatementStub(DIMENSION_INSERT_VERSION, insertParameters);
        statementManager.executeStatement(insertStub, targetSignature);

        // VERSION doubles as the list position, so callers set it first through setVersionNumber.
        int index = (Integer) newVersion.get(VERSION);
        // Kept on the record so children in the same batch can use it as their parent key.
        if (insertStub.getGeneratedKey() != null)
            newVersion.put("technical_key", insertStub.getGeneratedKey());

        currentVersions.add(index, newVersion);
        for (int i = index + 1; i < currentVersions.size(); i++) {
            currentVersions.get(i).put(VERSION, i);
        }

        // Mirrors the database flag change on the previous version in memory.
        if ((Boolean) newVersion.get(IS_LAST_VERSION) && index >= 1) {
            currentVersions.get(index - 1).put(IS_LAST_VERSION, Boolean.FALSE);
        }
    }

    /**
     * Executes an update of the version end and changes transaction end value.
     * @param currentVersions - The future values of the versions.
     * @param index - The position of the version in the fetched list of current versions.
     * @param endDate - The value of end for the version
     * @param naturalKey - The natural key of the version.
     * @param targetSignature - The Signature of the dimension table.
     * @throws SQLException - Warning in the forward JDBC interaction.
     */
    private void validityEndUpdate(LinkedList<ComplexObject> currentVersions, Integer index, Calendar endDate, Object naturalKey, Signature targetSignature) throws SQLException {
        // Parameter order is end, natural key, version number. index is used both as list position
        // and as the database version number.
        List validityEndParameters = new ArrayList();
        validityEndParameters.add(endDate);
        validityEndParameters.add(naturalKey);
        validityEndParameters.add(index);

        StatementStub validityEndStub = new StatementStub(DIMENSION_VALIDITY_END_UPDATE, validityEndParameters);
        statementManager.executeStatement(validityEndStub, targetSignature);
        currentVersions.get(index).put(VERSION_END, endDate);
    }

    /**
     * Executes an update on a version start date.
     * @param currentVersions - The future values of the versions.
     * @param index - The position of the version in the fetched list of current versions.
     * @param startDate - The value of start for the version
     * @param naturalKey - The natural key of the version.
     * @param targetSignature - The Signature of the dimension table.
     * @throws SQLException - Warning in the forward JDBC interaction.
     */
    private void validityStartUpdate(LinkedList<ComplexObject> currentVersions, Integer index, Calendar startDate, Object naturalKey, Signature targetSignature) throws SQLException {
        // Same parameter order as validityEndUpdate, with the start in place of the end.
        List validityStartParameters = new ArrayList();
        validityStartParameters.add(startDate);
        validityStartParameters.add(naturalKey);
        validityStartParameters.add(index);

        StatementStub validityStartStub = new StatementStub(DIMENSION_VALIDITY_START_UPDATE, validityStartParameters);
        statementManager.executeStatement(validityStartStub, targetSignature);
        currentVersions.get(index).put(VERSION_START, startDate);
    }

    /**
     * Orders by natural key, then by version start, as the grouping loop in load requires.
     */
    private void regularSort(List<ComplexObject> sourceRecords) {
        Collections.sort(sourceRecords, new Comparator<ComplexObject>() {
            @Override
            public int compare(ComplexObject o1, ComplexObject o2) {
                Comparable key1 = (Comparable) o1.get("natural_key");
                Comparable key2 = (Comparable) o2.get("natural_key");
                int keyCompare = key1.compareTo(key2);
                if (keyCompare == 0) {
                    Comparable date1 = (Comparable) o1.get(VERSION_START);
                    Comparable date2 = (Comparable) o2.get(VERSION_START);
                    return date1.compareTo(date2);
                } else {
                    return keyCompare;
                }
            }
        });
    }

    private void recursiveHierarchySort(List<ComplexObject> sourceRecords) {
        //repeat to go deeper until every key received a topological order
        //this doesn't necessarily mean the data is clean (fk violation might slip through) but at least it will be organized based
        //entirely on hierarchical level so that every parent gets inserted before its children
        final Map<Comparable, Integer> depthMap = new HashMap<>();
        // Depths are keyed by natural key, so all versions of one key share a depth. Pass 0 gives
        // depth 0 to records without a parent in this batch. Each later pass gives parent depth + 1 to records
        // whose parent already has a depth. For example, with A as root, B under A and C under B,
        // A gets 0, B 1 and C 2, and a fourth pass adds nothing and ends the loop.
        final Set<Comparable> batchKeys = new HashSet<>();
        for (ComplexObject o : sourceRecords)
            batchKeys.add((Comparable) o.get("natural_key"));
        int currentDepth = 0;
        int added;
        do {
            added = 0;
            for (final ComplexObject o : sourceRecords) {
                Comparable naturalKey = (Comparable) o.get("natural_key");
                //records without parent in this batch form the top level
                if (currentDepth == 0) {
                    if (o.get(DimensionUpdater.PARENT_KEY) == null || !batchKeys.contains(o.get(DimensionUpdater.PARENT_KEY))) {
                        depthMap.put(naturalKey, currentDepth);
                        added++;
                    }
                } else {
                    Comparable parentKey = (Comparable) o.get(DimensionUpdater.PARENT_KEY);
                    if (!depthMap.containsKey(naturalKey) && depthMap.containsKey(parentKey)) {
                        depthMap.put(naturalKey, depthMap.get(parentKey) + 1);
                        added++;
                    }
                }
            }
            currentDepth++;
        } while (added != 0);

        // Orders by depth, then natural key, then version start, so every parent comes before its
        // children and each key's versions stay adjacent and in start order.
        Collections.sort(sourceRecords, new Comparator<ComplexObject>() {
            @Override
            public int compare(ComplexObject o1, ComplexObject o2) {
                if (o1 == null || o2 == null) {
                    System.out.println("blaaaat");
                }
                if (o1.get("natural_key") == null) {
                    System.out.println("BLATER");
                }
                if (o2.get("natural_key") == null) {
                    System.out.println("BLATER");
                }
                Comparable key1 = (Comparable) o1.get("natural_key");
                Comparable key2 = (Comparable) o2.get("natural_key");
                if (!depthMap.containsKey(key1)) {
                    System.out.println("doesnt have key1");
                }
                if (!depthMap.containsKey(key2)) {
                    System.out.println("doesnt have key2");
                }
                int parentChildCompare = depthMap.get(key1).compareTo(depthMap.get(key2));
                if (parentChildCompare == 0) {
                    int keyCompare = key1.compareTo(key2);
                    if (keyCompare == 0) {
                        Comparable date1 = (Comparable) o1.get(VERSION_START);
                        Comparable date2 = (Comparable) o2.get(VERSION_START);
                        return date1.compareTo(date2);
                    } else {
                        return keyCompare;
                    }
                } else {
                    return parentChildCompare;
                }
            }
        });
    }

    public HashMap<String, String> getAttributeTypeMap() {
        return attributeTypeMap;
    }

    public void setAttributeTypeMap(HashMap<String, String> attributeTypeMap) {
        this.attributeTypeMap = attributeTypeMap;
    }
}
