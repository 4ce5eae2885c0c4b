package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

/**
 * A constraint that involves a tested attribute and a dependent attribute.
 * The value is TRUE iff, per value of the tested attribute in the signature, it has only one distinct value of the dependent attribute.
 */
public class FunctionalDependencyConstraint extends BooleanConstraint {
    /**
     * The name of the dependent attribute.
     */
    protected String dependentAttributeName = "*";
    
    /**
     * Creates a constraint given a name of the dependent attribute.
     * @param dependentAttributeName The name of the attribute which should depend on the original attribute being tested.
     */
    public FunctionalDependencyConstraint(String dependentAttributeName) {
        // Calls this() first so that negate is set before the dependent name is assigned.
        this();
        this.dependentAttributeName = dependentAttributeName;
    }
    
    /**
     * Creates a constraint on all attributes.
     */
    public FunctionalDependencyConstraint() {
        // The query counts violating groups, so the result is negated: a count of 0, read as
        // false, becomes true.
        this.negate = true;
    }

    /**
     * Fetches the name of the attribute that determines the original attribute.
     * @return The name of the attribute that determines the original attribute.
     */
    public String getDependentAttributeName() {
        return this.dependentAttributeName;
    }

    /**
     * Sets the name of the attribute that determines the original attribute.
     * @param dependentAttributeName The name of the attribute that determines the original attribute.
     */
    public void setDependentAttributeName(String dependentAttributeName) {
        this.dependentAttributeName = dependentAttributeName;
    }
    
    @Override
    protected String makeQuery(DMLGenerator generator) {
        String aName = generator.escapeName(this.attributeName);
        String sName = generator.escapeName(this.signatureName);
        String dName = generator.escapeName(this.dependentAttributeName);
                
        String subQuery = "SELECT "+aName+" FROM "+sName+" ";
        subQuery += "GROUP BY "+aName+" ";
        // A value of the tested attribute is a violation when it has more than one distinct
        // dependent value. COUNT(DISTINCT) skips NULLs, so NULL dependents never cause a
        // violation.
        subQuery += "HAVING COUNT(DISTINCT "+dName+") > 1";

        String query = "SELECT COUNT(*) AS "+BooleanConstraint.RESULT+" ";
        // The derived table gets the alias TEMP because many dialects require one.
        query += "FROM ("+subQuery+") AS TEMP";
        
        return query;
    }

    @Override
    public String toString() {
        return "DETERMINES "+this.dependentAttributeName;
    }   
}
