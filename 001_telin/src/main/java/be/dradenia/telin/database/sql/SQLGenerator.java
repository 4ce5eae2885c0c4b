package be.dradenia.telin.database.sql;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Builds vendor-specific SQL fragments. If vendor is null or not one of the recognised strings,
 * names are left unquoted and only single quotes are escaped.
 */
public class SQLGenerator {

	protected String vendor;
	protected DateFormat dateFormat;

	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @param vendor
	 *            the vendor to set
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * @return the dateFormat
	 */
	public DateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param dateFormat
	 *            the dateFormat to set
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Gets a string value representation from an object
	 * 
	 * @param object
	 *            the object
	 * @param wildcards
	 *            true if we need 'x' transformed to '%x%' or else false
	 * 
	 * @return the string if not null
	 */
	public String stringValue(Object object, boolean wildcards) {
		// Null input gives null, not the SQL literal NULL, so callers must handle null values
		// themselves.
		String strValue = null;
		if (object != null) {
			if (object instanceof Calendar) {
				Calendar cal = (Calendar) object;
				// dateFormat must be set before a Calendar is passed. The formatted date is quoted
				// but not escaped.
				strValue = "'" + dateFormat.format(cal.getTime()) + "'";
			} else if (object instanceof String) {
				strValue = object.toString();
				// Wildcards are added before escaping and quoting so the quotes wrap the whole
				// pattern: ab becomes '%ab%'.
				strValue = wildcards ? "%" + strValue + "%" : strValue;
				strValue = "'" + escapeQuotes(strValue) + "'";
			} else {
				// TODO akward code we need to decide whether we use
				// generics and cast the value or keep it as is.
				strValue = object.toString();
			}
		}
		return strValue;
	}

	/**
	 * Gets the real column name corresponding to a certain alias
	 * 
	 * @param select
	 *            the select clause without 'SELECT'
	 * @param alias
	 *            the alias
	 * @return the corresponding column name
	 */
	public String getColumnName(String select, String alias) {
		String[] columns = select.split(",");
		for (String column : columns) {
			column = column.trim();
			// Splitting on runs of spaces means only "column alias" pairs match. "column AS alias"
			// gives three parts and is skipped.
			String[] columnAlias = column.split(" +");
			if (columnAlias.length == 2
					&& columnAlias[1].trim().equals(alias))
				return columnAlias[0].trim();
		}
		// If no pair matches, the alias itself is returned.
		return alias;
	}

	/**
	 * Escapes SQL names
	 * 
	 * @param name
	 *            name the name
	 * @return the name escaped
	 */
	public String escapeName(String name) {
		if (vendor == null) {
			return name;
		} else if (vendor.equals("MySQL")) {
			// Each vendor doubles its closing delimiter inside the name, so a`b becomes `a``b`.
			return "`" + name.replace("`", "``") + "`";
		} else if (vendor.equals("SQLServer")) {
			return "[" + name.replace("]", "]]") + "]";
		} else if (vendor.equals("Oracle")) {
			return "\"" + name.replace("\"", "\"\"") + "\"";
		} else if (vendor.equals("PostGreSQL")) {
			return "\"" + name.replace("\"", "\"\"") + "\"";
		} else {
			return name;
		}

	}

	/**
	 * Escapes character quotes in a query
	 * 
	 * @param query
	 *            the query
	 * @return the query escaped
	 */
	public String escapeQuotes(String query) {
		if ("MySQL".equals(vendor)) {
			// MySQL reads backslashes in string literals as escapes, so they are doubled as well.
			query = query.replace("\\", "\\\\");
		}
		return query.replace("'", "''");
	}
}
