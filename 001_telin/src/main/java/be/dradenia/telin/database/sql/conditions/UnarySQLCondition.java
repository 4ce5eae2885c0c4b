package be.dradenia.telin.database.sql.conditions;

/**
 * A condition that compares one attribute with one value, e.g. name = 'x'. A null value with
 * the operator = or != is compiled to IS NULL or IS NOT NULL.
 */
public class UnarySQLCondition extends SQLCondition {
	private Object value;

	/**
	 * 
	 * @param attributeName
	 *            attribute name
	 * @param operator
	 *            operator
	 * @param value
	 *            the value the attribute is compared with
	 */
	public UnarySQLCondition(String attributeName, String operator, Object value) {
		super(attributeName, operator);
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

}
