package be.dradenia.telin.database.sql.conditions;

import java.util.List;

/**
 * A group of conditions joined by AND. The list is stored as given, not copied, so later changes
 * by the caller show up here.
 */
public class SQLConditionConjunction {
	private List<SQLCondition> listOfConditions;

	/**
	 * 
	 * @param listOfConditions
	 *            a list of SQLCondition
	 */
	public SQLConditionConjunction(final List<SQLCondition> listOfConditions) {
		this.listOfConditions = listOfConditions;
	}

	/**
	 * @return the listOfConditions
	 */
	public List<SQLCondition> getListOfConditions() {
		return listOfConditions;
	}

	/**
	 * @param listOfConditions
	 *            the listOfConditions to set
	 */
	public void setListOfConditions(List<SQLCondition> listOfConditions) {
		this.listOfConditions = listOfConditions;
	}

}
