package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

/**
 * A constraint that only keeps those rows that satisfy a single `SQL` query.
 */
public class CheckConstraint extends DoubleConstraint {
    
    /**
     * The `SQL` query to test.
     */
    private String condition;
    
    /**
     * Default constructor.
     */
    public CheckConstraint() {
        // The default condition holds for every row, so the ratio is 1.0.
        this.condition = "1=1";
    }
    
    /**
     * Creates a new constraint given a condition query.
     * @param condition 
     */
    public CheckConstraint(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    protected String makeQuery(DMLGenerator generator) {
        String sName = generator.escapeName(this.signatureName);
        
        // Counts the rows that satisfy the condition; DoubleConstraint divides this by the total
        // row count.
        String sql = "SELECT COUNT(*) AS "+DoubleConstraint.RESULT+" ";
        sql += "FROM "+sName+" ";
        // The condition is raw SQL inserted as it stands, so its column names must follow the
        // target dialect.
        sql += "WHERE "+this.condition;
        
        return sql;
    }
    
    @Override
    public String toString() {
        return "SATISFIES "+this.condition;
    }
}
