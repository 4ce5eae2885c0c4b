package be.dradenia.telin.database.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds INSERT and UPDATE statements with a ? placeholder for every value, to be prepared once
 * and run many times. Names pass through escapeName; values are bound with setParameter, in the
 * order of the attribute lists.
 */
public class PreparedDMLGenerator extends DMLGenerator {

    /**
     * Example: ("person", [name, age]) gives INSERT INTO "person" ("name", "age") VALUES (?, ?)
     * for PostGreSQL.
     */
    public String prepareInsertCode(String table, List<String> attributes) {
        String columns = "";
        String values = "";
        for (String attribute : attributes) {
            if (!columns.isEmpty()) {
                columns += ", "; //NOI18N
                values += ", "; //NOI18N
            }
            columns += super.escapeName(attribute);
            values += "?"; //NOI18N
        }
        return "INSERT INTO " + super.escapeName(table) + " (" + columns + ") VALUES (" + values + ")"; //NOI18N
    }

    /**
     * Sets one attribute where one attribute matches: the new value binds first, the where value
     * second.
     */
    public String prepareUpdateWhereCode(String setAttribute, String table, String whereAttribute) {
        return prepareUpdateWhereCode(List.of(setAttribute), table, List.of(whereAttribute));
    }

    /**
     * Sets the attributes of setAttributes where all of whereAttributes match (joined by AND).
     * The new values bind first, then the where values, each in list order.
     */
    public String prepareUpdateWhereCode(List<String> setAttributes, String table, List<String> whereAttributes) {
        String setClause = "";
        for (String attribute : setAttributes) {
            setClause += (setClause.isEmpty() ? "" : ", ") + super.escapeName(attribute) + " = ?"; //NOI18N
        }
        String whereClause = "";
        for (String attribute : whereAttributes) {
            whereClause += (whereClause.isEmpty() ? "" : " AND ") + super.escapeName(attribute) + " = ?"; //NOI18N
        }
        return "UPDATE " + super.escapeName(table) + " SET " + setClause + " WHERE " + whereClause; //NOI18N
    }

    /**
     * Binds one value to a prepared statement. Null binds as SQL NULL, a Calendar or Date as a
     * timestamp, and anything else (Boolean, numbers, String) through setObject with the driver's
     * standard mapping.
     * @param statement The statement.
     * @param index The position of the parameter, starting at 1.
     * @param value The value to bind.
     * @throws SQLException
     */
    public static void setParameter(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
        } else if (value instanceof Calendar) {
            statement.setTimestamp(index, new Timestamp(((Calendar) value).getTimeInMillis()));
        } else if (value instanceof Date) {
            statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            statement.setObject(index, value);
        }
    }
}
