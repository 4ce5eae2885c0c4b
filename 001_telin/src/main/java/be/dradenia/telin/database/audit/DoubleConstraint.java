package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specifies a constraint that is checked using a double.
 * Most of the subclasses wrap a query that can be executed so that it counts the problematic values in the `ROWS_SATISFIED` attribute.
 * This is then compared to the number of rows in the signature and divided by it.
 */
public abstract class DoubleConstraint extends Constraint<Double> {
    
    /**
     * The name of the attribute that keeps the number of rows satisfying the check.
     */
    public static final String RESULT = "ROWS_SATISFIED";
    
    @Override
    public void compile(ConstraintCompiler compiler) throws SQLException {
        DMLGenerator generator = new DMLGenerator();
        generator.setVendor(compiler.getcInfo().getVendor());
        
        ResultSet resultSet = compiler.executeQuery(makeQuery(generator));
        
        // Both counts stay 0 when their query returns no row.
        int rowsSatisfied = 0;
        int rows = 0;
        
        if(resultSet.next()) {
            rowsSatisfied = resultSet.getInt(RESULT);
        }
        
        // This second query counts all rows of the signature to serve as the denominator.
        resultSet = compiler.executeQuery("SELECT COUNT(*) AS ROWS FROM "+generator.escapeName(this.signatureName));
        if(resultSet.next()) {
            rows = resultSet.getInt("ROWS");
        }

        // An empty table gives 1.0; for example, 3 matching rows out of 12 give 0.25.
        this.checkResult = rows==0 ? 1.0 : (double)rowsSatisfied/(double)rows;
    }
}
