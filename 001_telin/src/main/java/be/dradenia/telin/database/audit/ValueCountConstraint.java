package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

/**
 * A constraint that only keeps those rows that have a single number of distinct values for the attribute being tested.
 */
public class ValueCountConstraint extends BooleanConstraint {
    /**
     * The number of values that are allowed for the attribute.
     */
    private int numberOfValues;
    
    /**
     * Fetches the number of distinct values that are allowed.
     * @return The number of distinct values that are allowed.
     */
    public int getNumberOfValues() {
        // Defaults to 0, which matches only an empty table or an all-NULL column.
        return this.numberOfValues;
    }
    
    /**
     * Sets the number of distinct values that are allowed
     * @param numberOfValues The number of distinct values that are allowed.
     */
    public void setNumberOfValues(int numberOfValues) {
        this.numberOfValues = numberOfValues;
    }

    @Override
    protected String makeQuery(DMLGenerator generator) {
        String aName = generator.escapeName(this.attributeName);
        String sName = generator.escapeName(this.signatureName);
                
        // CASE yields 1 when the distinct count equals numberOfValues and 0 otherwise.
        // COUNT(DISTINCT) skips NULLs; for example, A, B, B, NULL with 2 gives 1.
        String sql = "SELECT (CASE WHEN COUNT(DISTINCT "+aName+")="+this.numberOfValues+" ";
        sql += "THEN 1 ELSE 0 END) AS "+ValueCountConstraint.RESULT+" ";
        sql += "FROM "+sName;
        
        return sql;
    }

    @Override
    public String toString() {
        return "HAS "+this.numberOfValues+" DISTINCT VALUES";
    }
}
