package be.dradenia.telin.database.sql.conditions;

import be.dradenia.telin.database.sql.SQLGenerator;

import java.util.List;

/**
 * Builds a WHERE-clause body in disjunctive form: conjunctions are joined by OR, and the
 * conditions inside each are joined by AND.
 */
public class SQLConditionCompiler {
	/**
	 * Compiles a list of conjunctions into one string.
	 * 
	 * @param listOfDisjunctions
	 *            a list of SQLConditionConjunction
	 * @param generator
	 *            the SQL generator specialising in the database type
	 * @return the appropriate where-clause string
	 */
	public static String compile(
			final List<SQLConditionConjunction> listOfDisjunctions,
			final SQLGenerator generator) {
		// An empty list yields a single space.
		String whereClause = "";
		for (int i = 0; i < listOfDisjunctions.size(); i++) {
			SQLConditionConjunction conjunction = listOfDisjunctions.get(i);
			whereClause += compileConjunction(conjunction, generator);
			if (i != listOfDisjunctions.size() - 1) {
				// Every fragment ends in a space, so separators need no leading one: "(a = 1 ) OR
				// (b = 2 )  ".
				whereClause += "OR ";
			}
		}
		whereClause += " ";
		return whereClause;
	}

	private static String compileConjunction(
			final SQLConditionConjunction conjunction, SQLGenerator generator) {
		String conjunctionClause = "(";
		for (int i = 0; i < conjunction.getListOfConditions().size(); i++) {
			SQLCondition condition = conjunction.getListOfConditions().get(i);
			conjunctionClause += compileCondition(condition, generator);
			if (i != conjunction.getListOfConditions().size() - 1) {
				conjunctionClause += "AND ";
			}
		}
		conjunctionClause += ") ";
		return conjunctionClause;
	}

	private static String compileCondition(SQLCondition condition,
			SQLGenerator generator) {
		// Throws IllegalArgumentException for anything other than a UnarySQLCondition. It also
		// throws for a null value with an operator other than = or !=.
		if (condition != null && condition instanceof UnarySQLCondition) {
			UnarySQLCondition castedCondition = (UnarySQLCondition) condition;
			if (castedCondition.getValue() != null) {
				// The value is rendered without wildcards. Strings are quoted and escaped by the
				// generator.
				return generator.escapeName(castedCondition.getAttributeName())
						+ " " + castedCondition.getOperator() + " "
						+ generator.stringValue(castedCondition.getValue(),
								false) + " ";
			} else if (SQLCondition.EQUALS.equals(castedCondition.getOperator())) {
				return generator.escapeName(castedCondition.getAttributeName()) + " IS NULL ";
			} else if (SQLCondition.NOT_EQUALS.equals(castedCondition.getOperator())) {
				return generator.escapeName(castedCondition.getAttributeName()) + " IS NOT NULL ";
			}
		}
		throw new IllegalArgumentException("Unsupported SQL condition: " + condition);
	}
}
