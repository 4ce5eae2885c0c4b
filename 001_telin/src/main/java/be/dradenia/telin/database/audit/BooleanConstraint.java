package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Specifies a constraint that is checked using a boolean.
 * Most of the subclasses wrap a query that can be executed so that it counts the problematic values in a `CHECK_FLAG` alias.
 */
public abstract class BooleanConstraint extends Constraint<Boolean> {
    
    /**
     * The name of the attribute which stores the result of the check operation.
     */
    protected static final String RESULT = "CHECK_FLAG";
    
    /**
     * Whether the check result is negated.
     */
    protected boolean negate = false;
    
    @Override
    public void compile(ConstraintCompiler compiler) throws SQLException {
        DMLGenerator generator = new DMLGenerator();
        generator.setVendor(compiler.getcInfo().getVendor());
        
        ResultSet resultSet = compiler.executeQuery(makeQuery(generator));
        // With no connection or an empty result, checkResult keeps its earlier value.
        if(resultSet != null) {
            try {
                if(resultSet.next()) {
                    // The flag is read as a number, so a count of 0 reads as false and any other count
                    // as true (PostgreSQL's getBoolean refuses counts above 1).
                    this.checkResult = resultSet.getInt(RESULT) != 0;
                }
            } finally {
                Statement statement = resultSet.getStatement();
                resultSet.close();
                if(statement != null)
                    statement.close();
            }
        }
        
        // Negation is applied after reading; for example, a violation count of 0 reads as false
        // and becomes true when negate is set.
        if(negate && this.checkResult != null)
            this.checkResult = !this.checkResult;
    }
}
