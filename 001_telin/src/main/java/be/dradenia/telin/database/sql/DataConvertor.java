/*
 * Maps database values and type descriptions to a small set of Java types: Double for decimal and
 * float numbers, Calendar for dates and timestamps, and the matching wrapper or String otherwise.
 * Four overloads cover four inputs: a value class, a value object, a JDBC type code, and a vendor
 * type name. When nothing matches, the first two return the input unchanged and the last two
 * return Object.class.
 */
package be.dradenia.telin.database.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import oracle.sql.TIMESTAMP;

public class DataConvertor {

    //Convert database specific classes to something that generaly should work
    public static Class convert(Class c) {
        // Maps a value class: BigDecimal and Float map to Double, and the three timestamp/date
        // classes map to Calendar. Any other class is returned as it is.
        if (c.equals(BigDecimal.class)) {
            return Double.class;
        } else if (c.equals(Float.class)) {
            return Double.class;
        } else if (c.equals(Timestamp.class)) {
            return Calendar.class;
        } else if (c.equals(Date.class)) {
            return Calendar.class;
        } else if (c.equals(TIMESTAMP.class)) {
            return Calendar.class;
        } else {
            return c;
        }
    }

    //Convert database specific objects to generaly handable objects
    public static Object convert(Object o) {
        // Converting BigDecimal to double can lose digits beyond double precision.
        if (o instanceof BigDecimal) {
            return ((BigDecimal)o).doubleValue();
        } else if (o instanceof Float) {
            return ((Float)o).doubleValue();
        } else if (o instanceof Timestamp) {
            // Calendar.getInstance uses the default time zone and locale, and setTime then sets
            // that calendar to the same instant as the value.
            Calendar cal=Calendar.getInstance();
            cal.setTime((Timestamp)o);
            return cal;
        } else if (o instanceof Date) {
            Calendar cal=Calendar.getInstance();
            cal.setTime((Date)o);
            return cal;
        } else
            return o;
    }

    //Convert defined sql types to java classes
    public static Class convert(int sqlType) {
        // Maps a java.sql.Types code to a class, for example Types.INTEGER to Integer and
        // Types.NUMERIC to Double.
        switch (sqlType) {
            case Types.LONGNVARCHAR:
                return String.class;
            case Types.NCHAR:
                return String.class;
            case Types.NVARCHAR:
                return String.class;
            case Types.BIT:
                return Boolean.class;
            case Types.TINYINT:
                return Byte.class;
            case Types.BIGINT:
                return Long.class;
            case Types.LONGVARBINARY:
                // LONGVARBINARY is mapped to String, not to a byte type.
                return String.class;
            case Types.LONGVARCHAR:
                return String.class;
            case Types.CHAR:
                return String.class;
            case Types.NUMERIC:
                return Double.class;
            case Types.DECIMAL:
                return Double.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.SMALLINT:
                return Short.class;
            case Types.FLOAT:
                return Double.class;
            case Types.DOUBLE:
                return Double.class;
            case Types.VARCHAR:
                return String.class;
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.DATE:
                return Calendar.class;
            case Types.JAVA_OBJECT:
                return Object.class;
            // Any code not listed above, such as Types.TIMESTAMP or Types.REAL, gives
            // Object.class.
            default:
                return Object.class;
        }
    }

    //Convert vendor specific datatype names to java classes
    public static Class convert(String schematizedDatatype, String vendor) {
        // Only the vendor name "PostGreSQL" has a mapping; any other vendor gives Object.class.
        switch (vendor) {
            //PostgreSQL datatypes
            case "PostGreSQL":
                // The name is lowercased first, so "BIGINT" matches "bigint" and gives Long.
                switch (schematizedDatatype.toLowerCase()) {
                    case "character varying":
                        return String.class;
                    case "text":
                        return String.class;
                    case "bigint":
                        return Long.class;
                    case "boolean":
                        return Boolean.class;
                    case "integer":
                        return Integer.class;
                    case "timestamp with time zone":
                        return Calendar.class;
                    case "timestamp without time zone":
                        return Calendar.class;
                    case "timestamp":
                        return Calendar.class;
                    case "date":
                        return Calendar.class;
                    case "double precision":
                        return Double.class;

                }
            
        }

        // Reached when the vendor or the type name matches no case; the inner switch has no
        // default, so it falls through to here.
        return Object.class;
    }

}
