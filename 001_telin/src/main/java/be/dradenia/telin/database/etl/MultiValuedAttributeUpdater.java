/*
 * Loads a bridge table that links each dimension_key to a set of attribute_key values, versioning
 * the whole set per dimension key. load sorts the source rows, swaps both keys for the technical
 * keys of the referenced tables' current rows, then compares each key's attribute set with the
 * target's current version. A new dimension key is inserted as version 0. A changed set is
 * inserted as the next version, and the old version's rows get is_last_version false; an unchanged
 * set writes nothing. prepare registers the insert and update statements on the inherited
 * statementManager, which load closes in its finally block.
 */
package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.ComplexObjectManipulator;
import be.dradenia.telin.database.data.StatementStub;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "MultiValuedAttributeUpdater")
@XmlRootElement(name = "MultiValuedAttributeUpdater")

public class MultiValuedAttributeUpdater extends DimensionUpdater {

  public static final String DIMENSION_KEY = "dimension_key";
  public static final String ATTRIBUTE_KEY = "attribute_key";
  /**
   * Ids under which prepare registers each statement and by which StatementStub picks it when
   * executed.
   */
  public static final int MVA_INSERT_VERSION = 1;
  public static final int MVA_RECENCY_UPDATE = 2;

  @Override
  public boolean load(Signature targetSignature, List<ComplexObject> sourceRecords, Connection targetConnection, ComplexObjectFetcher targetLookupFetcher, DBBinder targetBinder) throws SQLException {
    // prepare runs before the try, so both statements exist even for empty input and the finally
    // still closes them.
    prepare(targetSignature, targetConnection);

    try {
    if (targetSignature != null && sourceRecords != null && sourceRecords.size() > 0) {
      // Sorts the caller's list in place by dimension_key, then attribute_key; both values must be
      // non-null Comparables.
      Collections.sort(sourceRecords, new Comparator<ComplexObject>() {
        @Override
        public int compare(ComplexObject o1, ComplexObject o2) {
          Comparable dimensionKey1 = (Comparable) o1.get(DIMENSION_KEY);
          Comparable dimensionKey2 = (Comparable) o2.get(DIMENSION_KEY);
          int dimensionKeyCompare = dimensionKey1.compareTo(dimensionKey2);

          if (dimensionKeyCompare == 0) {
            Comparable attributeKey1 = (Comparable) o1.get(ATTRIBUTE_KEY);
            Comparable attributeKey2 = (Comparable) o2.get(ATTRIBUTE_KEY);
            return attributeKey1.compareTo(attributeKey2);
          } else {
            return dimensionKeyCompare;
          }
        }
      });

      for (Reference reference : targetSignature.getReferences()) {
        Signature referencedSignature = reference.getReferenced();

// Only the dimension key and attribute key are mapped to the referenced keys.
        for (String fkAttribute : reference.keySet()) {
          String pkAttribute = reference.get(fkAttribute);

          // Only these two columns are rewritten; the literals match DIMENSION_KEY and
          // ATTRIBUTE_KEY.
          if ("dimension_key".equals(fkAttribute) || "attribute_key".equals(fkAttribute)) {
            adjustForeignKeys(sourceRecords, referencedSignature, fkAttribute, pkAttribute, targetLookupFetcher);
          }
        }
      }

      // Grouping follows the key rewrite, so groups are keyed by the referenced technical keys.
      Map<Comparable, List<ComplexObject>> sourceDimensionKeyMap = groupByDimensionKey(sourceRecords);

      // The range comes from the rewritten dimension_key values, and the query filters the target
      // on its natural_key column, ordered by version.
      List<ComplexObject> targetVersions = super.fetchObjectsInRange(sourceRecords, DIMENSION_KEY, targetSignature, targetLookupFetcher, true);
      for (int i = 0; i < targetVersions.size(); i++) {
        ComplexObject version = targetVersions.get(i);

        // The i-- recheck covers the row shifted into slot i; for [a(false), b(true)], removing a
        // makes i -1, and the loop then checks b at 0.
        if (!(Boolean) version.get("is_last_version")) {
          targetVersions.remove(i--);
        }
      }
      Map<Comparable, List<ComplexObject>> mostRecentDimensionKeyMap = groupByDimensionKey(targetVersions);

      for (Comparable dimensionKey : sourceDimensionKeyMap.keySet()) {
        List<ComplexObject> sourceVersion = sourceDimensionKeyMap.get(dimensionKey);

        // A key with no current rows in the target gets every source row as version 0, marked
        // last.
        if (!mostRecentDimensionKeyMap.containsKey(dimensionKey)) {
          for (ComplexObject sourceVerionRecord : sourceVersion) {
            super.setIsLastVersion(sourceVerionRecord, Boolean.TRUE);
            super.setVersionNumber(sourceVerionRecord, 0);
            sourceVersion.set(sourceVersion.indexOf(sourceVerionRecord), sourceVerionRecord);
          }

          insertVersion(sourceVersion, targetSignature);
        } else {
          List<ComplexObject> mostRecentVersion = mostRecentDimensionKeyMap.get(dimensionKey);
          Set sourceAttributeKeys = ComplexObjectManipulator.project(sourceVersion, ATTRIBUTE_KEY);
          Set mostRecentAttributeKeys = ComplexObjectManipulator.project(mostRecentVersion, ATTRIBUTE_KEY);

          // The attribute keys are compared as sets, so order and duplicates are ignored; e.g.
          // current {A,B} versus source {B,A} writes nothing, while {A,C} adds a version.
          if (!sourceAttributeKeys.equals(mostRecentAttributeKeys)) {
            int lastIndex = 0;
            // Ends with the version of the group's last row, the highest one when rows arrive
            // ordered by version ascending.
            for (ComplexObject mostRecentVersionRecord : mostRecentVersion) {
              lastIndex = (Integer) mostRecentVersionRecord.get("version");
            }
            for (ComplexObject sourceVerionRecord : sourceVersion) {
              super.setIsLastVersion(sourceVerionRecord, Boolean.TRUE);
              super.setVersionNumber(sourceVerionRecord, lastIndex + 1);
              sourceVersion.set(sourceVersion.indexOf(sourceVerionRecord), sourceVerionRecord);
            }

            // Inserting first is harmless to the update below, whose WHERE matches version
            // lastIndex and so skips the new rows at lastIndex+1.
            insertVersion(sourceVersion, targetSignature);

//make previous version not last version anymore
            List updateParameters = new ArrayList();
            updateParameters.add(Boolean.FALSE);
            updateParameters.add(dimensionKey);
            updateParameters.add(lastIndex);

            StatementStub updateStub = new StatementStub(MVA_RECENCY_UPDATE, updateParameters);
            super.statementManager.executeStatement(updateStub, targetSignature);
          }
        }
      }

    }
    } finally {
      // The prepared statements are closed only once, after loading ends.
      super.statementManager.closeAll();
    }
    // Returns true whenever no exception occurs, including when the signature is null or the
    // sources are empty.
    return true;
  }

  @Override
  protected void prepare(Signature targetSignature, Connection targetConnection) throws SQLException {
    List<String> insertAttributes = new ArrayList<>();
    insertAttributes.add(DIMENSION_KEY);
    insertAttributes.add(ATTRIBUTE_KEY);
    insertAttributes.add("version");
    insertAttributes.add("is_last_version");
    // The column order here fixes the parameter order that insertVersion supplies.
    super.statementManager.addGenericStatement(MVA_INSERT_VERSION, targetConnection.prepareStatement(super.codeGenerator.prepareInsertCode(targetSignature.getName(), insertAttributes), Statement.RETURN_GENERATED_KEYS));

    List<String> whereDimensionKeyVersion = new ArrayList<>();
    whereDimensionKeyVersion.add(DIMENSION_KEY);
    whereDimensionKeyVersion.add("version");
    List<String> isLastVersion = new ArrayList<>();
    isLastVersion.add("is_last_version");
    super.statementManager.addGenericStatement(MVA_RECENCY_UPDATE, targetConnection.prepareStatement(super.codeGenerator.prepareUpdateWhereCode(isLastVersion, targetSignature.getName(), whereDimensionKeyVersion), Statement.RETURN_GENERATED_KEYS));
  }

  /**
   * Rows keep their input order within each group.
   */
  private Map<Comparable, List<ComplexObject>> groupByDimensionKey(List<ComplexObject> records) {
    Map<Comparable, List<ComplexObject>> dimensionKeyMap = new HashMap<>();
    for (ComplexObject o : records) {
      Comparable dimensionKey = (Comparable) o.get(DIMENSION_KEY);
      if (!dimensionKeyMap.containsKey(dimensionKey)) {
        dimensionKeyMap.put(dimensionKey, new ArrayList<ComplexObject>());
      }
      dimensionKeyMap.get(dimensionKey).add(o);
    }
    return dimensionKeyMap;
  }

  /**
   * Looks up the referenced table's current rows by natural key over the range of source values,
   * then overwrites each record's column with that row's pkAttribute value; e.g. a source value 12
   * becomes the key of the current row whose natural_key is 12. Every source value needs a current
   * row in the referenced table.
   */
  private void adjustForeignKeys(List<ComplexObject> sourceRecords, Signature referencedSignature, String fkAttribute, String pkAttribute, ComplexObjectFetcher targetLookupFetcher) throws SQLException {
    Map<Comparable, ComplexObject> mostRecentVersions = lookupMostRecentVersions(sourceRecords, fkAttribute, referencedSignature, targetLookupFetcher);
    for (int i = 0; i < sourceRecords.size(); i++) {
      Comparable naturalDimensionKey = (Comparable) sourceRecords.get(i).get(fkAttribute);
      sourceRecords.get(i).put(fkAttribute, mostRecentVersions.get(naturalDimensionKey).get(pkAttribute));
    }
  }

  /**
   * Runs one insert per row; when a generated key comes back, it is stored on the record under
   * technical_key.
   */
  private void insertVersion(List<ComplexObject> newVersion, Signature targetSignature) throws SQLException {
    for (ComplexObject newVersionRecord : newVersion) {
      List insertParameters = new ArrayList();
      insertParameters.add(newVersionRecord.get(DIMENSION_KEY));
      insertParameters.add(newVersionRecord.get(ATTRIBUTE_KEY));
      insertParameters.add(newVersionRecord.get("version"));
      insertParameters.add(newVersionRecord.get("is_last_version"));

      StatementStub insertStub = new StatementStub(MVA_INSERT_VERSION, insertParameters);
      super.statementManager.executeStatement(insertStub, targetSignature);

      if (insertStub.getGeneratedKey() != null) {
        newVersionRecord.put(TECHNICAL_KEY, insertStub.getGeneratedKey());
      }
    }
  }
}
