package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

/**
 * A constraint that checks whether the attribute is unique across all values.
 */
public class UniqueConstraint extends BooleanConstraint {

    /**
     * Creates the constraint; the query counts repeated values, so the result is negated.
     */
    public UniqueConstraint() {
        this.negate = true;
    }

    @Override
    protected String makeQuery(DMLGenerator generator) {
        String aName = generator.escapeName(this.attributeName);
        String sName = generator.escapeName(this.signatureName);
                
        // Counts values that occur more than once; negated, a count of 0 gives true. NULLs group
        // together.
        String sql = "SELECT COUNT(*) AS "+UniqueConstraint.RESULT+" ";
        sql += "FROM ";
        sql += "(SELECT "+aName+" FROM "+sName+" ";
        sql += "GROUP BY "+aName+" HAVING COUNT(*) > 1) AS TEMP";
        
        return sql;
    }

    @Override
    public String toString() {
        return "IS UNIQUE";
    }
}
