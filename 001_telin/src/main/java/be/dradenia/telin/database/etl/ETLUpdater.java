/*
 * Base for loaders that write source records into a target table whose rows may carry versions.
 * Subclasses register prepared statements on the shared statementManager in prepare and write
 * records in load. The protected helpers fetch target rows whose natural_key lies between the
 * smallest and largest value of one source attribute, then index them by natural key, keeping
 * either the current version or every version.
 */
package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.StatementManager;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.PreparedDMLGenerator;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ETLUpdater {

  public static final String NATURAL_KEY = "natural_key";
  public static final String TECHNICAL_KEY = "technical_key";
  protected PreparedDMLGenerator codeGenerator = new PreparedDMLGenerator();
  protected StatementManager statementManager = new StatementManager();

  public abstract boolean load(Signature targetSignature, List<ComplexObject> sourceRecords, Connection targetConnection, ComplexObjectFetcher targetLookupFetcher, DBBinder targetBinder) throws SQLException;

  protected abstract void prepare(Signature targetSignature, Connection targetConnection) throws SQLException;

  /**
   * Computes the bounds in one pass over the sources, then runs one inclusive range query; e.g.
   * values 7, 3, 9 give natural_key>=3 AND natural_key<=9.
   */
  protected List<ComplexObject> fetchObjectsInRange(List<ComplexObject> sourceRecords, String sourceRangeAttribute, Signature signature, ComplexObjectFetcher targetLookupFetcher, boolean isVersioned) throws SQLException {
    // Determine the range of values for the dimension in the sources.
    Comparable lowerBound = null;
    Comparable upperBound = null;
    for (ComplexObject o : sourceRecords) {
      Comparable rangeAttribute = (Comparable) o.get(sourceRangeAttribute);

      if (lowerBound == null) {
        lowerBound = rangeAttribute;
      } else {
        // A null value never replaces a bound; a null first value is replaced by the next record's
        // value, because the bound itself stays null.
        lowerBound = rangeAttribute != null && lowerBound.compareTo(rangeAttribute) > 0 ? rangeAttribute : lowerBound;
      }

      if (upperBound == null) {
        upperBound = rangeAttribute;
      } else {
        upperBound = rangeAttribute != null && upperBound.compareTo(rangeAttribute) < 0 ? rangeAttribute : upperBound;
      }
    }

    // Prepare the main SQL statement: fetch records from the data warehouse based on the given signature
    // for the given range of values of the natural key.
    codeGenerator.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
    String query = "SELECT * FROM " + codeGenerator.escapeName(signature.getName());
    // Bounds are inlined as literals by stringValue, after the shared generator's date format was
    // set to yyyy-MM-dd so date bounds render in that form.
    query += " WHERE " + codeGenerator.escapeName(NATURAL_KEY) + ">=" + codeGenerator.stringValue(lowerBound, false);
    query += " AND " + codeGenerator.escapeName(NATURAL_KEY) + "<=" + codeGenerator.stringValue(upperBound, false);
    query += " ORDER BY " + codeGenerator.escapeName(NATURAL_KEY);
    // When versioned, rows of one natural key come out with versions ascending, which the lookups
    // below rely on for their order.
    query += isVersioned ? (", " + codeGenerator.escapeName("version") + " ASC") : " ASC";
    // This replaces the query held by the shared fetcher, so later fetches through it run this
    // SQL.
    targetLookupFetcher.setSql(query);

    List<ComplexObject> fetchedRecords = targetLookupFetcher.fetch();

    return fetchedRecords;
  }

  /**
   * A row counts as current when it has no is_last_version column or the flag is true. If several
   * current rows share a natural key, the later one in the ordered result overwrites the earlier,
   * so the highest version wins.
   */
  protected Map<Comparable, ComplexObject> lookupMostRecentVersions(List<ComplexObject> sourceRecords, String sourceRangeAttribute, Signature dimensionSignature, ComplexObjectFetcher targetLookupFetcher) throws SQLException {
    boolean isVersioned = dimensionSignature.containsKey("version");
    List<ComplexObject> objectsInRange = fetchObjectsInRange(sourceRecords, sourceRangeAttribute, dimensionSignature, targetLookupFetcher, isVersioned);
// Once the dimension values are fetched, map the natural key to the most recent values.
    Map<Comparable, ComplexObject> mostRecentVersions = new HashMap<>();

    for (int i = 0; i < objectsInRange.size(); i++) {
      ComplexObject version = objectsInRange.get(i);

      if (!version.containsKey("is_last_version") || (Boolean) version.get("is_last_version")) {
        mostRecentVersions.put((Comparable) version.get(NATURAL_KEY), version);
      }
    }
    return mostRecentVersions;
  }

  /**
   * Groups rows in fetch order, so each list runs from oldest to newest version when the table has
   * a version column.
   */
  protected Map<Comparable, LinkedList<ComplexObject>> lookupAllVersions(List<ComplexObject> sourceRecords, String sourceRangeAttribute, Signature dimensionSignature, ComplexObjectFetcher targetLookupFetcher) throws SQLException {
    boolean isVersioned = dimensionSignature.containsKey("version");
    List<ComplexObject> dimensionRecords = fetchObjectsInRange(sourceRecords, sourceRangeAttribute, dimensionSignature, targetLookupFetcher, isVersioned);
// Once the dimension values are fetched, map the natural key to the list of all its versions.
    Map<Comparable, LinkedList<ComplexObject>> mapOfRecords = new HashMap<>();

    for (ComplexObject r : dimensionRecords) {
      Comparable naturalKey = (Comparable) r.get(NATURAL_KEY);

      if (!mapOfRecords.containsKey(naturalKey)) {
        mapOfRecords.put(naturalKey, new LinkedList<ComplexObject>());
      }
      mapOfRecords.get(naturalKey).add(r);
    }
    return mapOfRecords;
  }

}
