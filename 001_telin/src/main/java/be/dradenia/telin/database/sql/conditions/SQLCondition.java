package be.dradenia.telin.database.sql.conditions;

/**
 * A plain SQLCondition holds no value. SQLConditionCompiler renders only UnarySQLCondition
 * instances.
 */
public class SQLCondition {
	/**
	 * Operator strings are inserted verbatim into the generated SQL.
	 */
	public final static String EQUALS = "=";
	public final static String LARGER_THEN = ">";
	public final static String SMALLER_THEN = "<";
	public final static String LARGER_THEN_OR_EQUALS = ">=";
	public final static String SMALLER_THEN_OR_EQUALS = "<=";
	public final static String NOT_EQUALS = "!=";
	public final static String IN = "IN";

	private String attributeName;
	/**
	 * Any string is accepted here, with no check against the constants above.
	 */
	private String operator;

	/**
	 * Defaults to 'equals'.
	 * 
	 * @param attributeName
	 *            the attribute name
	 */
	public SQLCondition(String attributeName) {
		this(attributeName, EQUALS);
	}

	/**
	 * 
	 * @param attributeName
	 *            attribute name
	 * @param operator
	 *            operator
	 */
	public SQLCondition(String attributeName, String operator) {
		this.attributeName = attributeName;
		this.operator = operator;
	}

	/**
	 * @return the attributeName
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @param attributeName
	 *            the attributeName to set
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @param operator
	 *            the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

}
