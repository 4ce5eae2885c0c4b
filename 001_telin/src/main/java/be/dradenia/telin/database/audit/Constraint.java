package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

import java.sql.SQLException;

/**
 * A quality constraint, which can be compiled into a check operation, a check result and printed to standard output or the log.
 * Every constraint is checked on a certain attribute of a certain signature.
 * @param <T> The kind of result for the compiled constraint.
 */
public abstract class Constraint<T> {
    /**
     * The signature name on which the constraint has to be checked.
     */
    protected String signatureName;
    
    /**
     * The attribute name on which the constraint has to be checked.
     */
    protected String attributeName;
    
    /**
     * The result of the constraint check.
     */
    protected T checkResult;
    
    /**
     * Fetches the attribute name on which the constraint has to be checked.
     * @return The name of the attribute on which the constrained has to be checked.
     */
    public String getAttributeName() {
        // Null until set; queries that use it escape it through the DML generator.
        return this.attributeName;
    }

    /**
     * Sets the attribute name on which the constraint has to be checked.
     * @param attributeName The name of the attribute on which the constrained has to be checked.
     */
    public void setAttributeName(String attributeName) {
        // CheckConstraint ignores this value, since its condition names columns directly.
        this.attributeName = attributeName;
    }

    /**
     * Fetches the signature name on which the constraint has to be checked.
     * @return The name of the signature on which the constrained has to be checked.
     */
    public String getSignatureName() {
        // DoubleConstraint also uses this name in its total row count query.
        return this.signatureName;
    }

    /**
     * Sets the signature name on which the constraint has to be checked.
     * @param signatureName The name of the signature on which the constrained has to be checked.
     */
    public void setSignatureName(String signatureName) {
        // Must be set before compile, because every generated query takes its table name from this
        // value.
        this.signatureName = signatureName;
    }
    
    /**
     * Fetches the result of the constraint check.
     * @return The result of the check.
     */
    public T getCheckResult() {
        // Null until compile has run; each subclass fills it in within compile.
        return this.checkResult;
    }
    
    /**
     * Generates a query that checks whether the constraint is satisfied.
     * @param generator The `SQL` generator to use.
     * @return A query that can be used to check the constraint.
     */
    protected abstract String makeQuery(DMLGenerator generator);
    
    /**
     * Compiles the constraint check by executing all produced queries.
     * @param compiler The constraint compiler which executes the queries.
     * @throws SQLException 
     */
    public abstract void compile(ConstraintCompiler compiler) throws SQLException;
}
