/*
 * Builds INSERT, UPDATE and DELETE statements as plain strings from attribute-to-value maps.
 * Identifiers go through the inherited escapeName and literals through stringValue. Each method
 * walks a key set once and appends separators as it goes, so column order follows the iteration
 * order of the given map or signature.
 */
package be.dradenia.telin.operator.fuser.util;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.datastructure.ComplexObject;

import java.util.Iterator;

/**
 * Provides methods to generate insert, update and delete code
 */
public class PropagationSQLGenerator extends DMLGenerator {

    public PropagationSQLGenerator() {
    }

    public String generateInsertCode(ComplexObject solution, String tableName) {
        String columnClause = " (";
        String valueClause = " (";
        for (String attributeName : solution.keySet()) {
            Object attributeValue = solution.get(attributeName);
            String attributeValueString = stringValue(attributeValue, false);
            columnClause += escapeName(attributeName) + ", ";
            valueClause += attributeValueString + ", ";
        }
        // Trims the trailing separator, so " (A, B, " becomes " (A, B) ". With no attributes,
        // lastIndexOf returns -1 and substring throws, so solution needs at least one entry.
        columnClause = columnClause.substring(0, columnClause.lastIndexOf(", ")).concat(") ");
        valueClause = valueClause.substring(0, valueClause.lastIndexOf(", ")).concat(") ");
        String sqlCode = "INSERT INTO " + escapeName(tableName) + columnClause
                         + "VALUES" + valueClause + ";";
        return sqlCode;
    }

    public String generateUpdateCode(ComplexObject solution, String tableName, ComplexObject fusedKey) {
        String setClause = "";
        Iterator<String> attributeIterator = solution.keySet().iterator();
        while (attributeIterator.hasNext()) {
            String attributeName = attributeIterator.next();
            Object attributeValue = solution.get(attributeName);
            String attributeValueString = stringValue(attributeValue, false);
            String suffix = "";
            // The last assignment ends with a space instead of a comma, so the clause runs
            // straight into WHERE.
            if (attributeIterator.hasNext()) suffix = ", ";
            else suffix = " ";
            setClause += escapeName(attributeName) + "=" + attributeValueString + suffix;
        }

        String whereClause = "";
        Iterator<String> keyAttributeIterator = fusedKey.keySet().iterator();
        while (keyAttributeIterator.hasNext()) {
            String keyAttributeName = keyAttributeIterator.next();
            // Only the names come from fusedKey; each key value is read from solution.
            Object keyAttributeValue = solution.get(keyAttributeName);
            String keyAttributeValueString = stringValue(keyAttributeValue, false);
            String suffix = "";
            if (keyAttributeIterator.hasNext()) suffix = " AND ";
            whereClause += escapeName(keyAttributeName) + "=" + keyAttributeValueString + suffix;
        }

        String sqlCode = "UPDATE " + escapeName(tableName) + " SET " + setClause
                         + "WHERE " + whereClause + ";";
        return sqlCode;
    }

    public String generateDeleteCode(ComplexObject record, Signature signature) {
        String whereClause = "";
        Iterator<String> attributeIterator = signature.keySet().iterator();
        while (attributeIterator.hasNext()) {
            String attribute = attributeIterator.next();
            // Non-key attributes are skipped, so the row is matched by its key alone, with values
            // taken from record.
            if (signature.isKeyAttribute(attribute)) {
                // AND goes only between conditions, because the first key attribute may come after
                // several skipped ones.
                if (!whereClause.isEmpty()) whereClause += " AND ";
                whereClause += escapeName(attribute) + "=" + stringValue(record.get(attribute), false);
            }

        }
        String sqlCode = "DELETE FROM " + escapeName(signature.getName())
                         + " WHERE " + whereClause + ";";
        return sqlCode;
    }
}
