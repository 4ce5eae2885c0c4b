package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.schema.Schema;

import java.sql.SQLException;
import java.util.List;

/**
 * A report for constraint checks.
 */
public class ConstraintReport {
    /**
     * The schema on which the constraint checks are performed.
     */
    private Schema schema;
    
    /**
     * Whether the constraints have been compiled.
     */
    private boolean compiled;
    
    /**
     * The constraints that are to be compiled when {@link #compile} is called.
     */
    private List<Constraint> constraints;
    
    /**
     * Creates a constraint report manager for the given schema and some constraints.
     * @param schema The schema to check.
     * @param constraints The constraints to place on the schema.
     */
    public ConstraintReport(Schema schema, List<Constraint> constraints) {
        // The list is kept by reference, so later changes to it are seen by compile.
        this.schema = schema;
        this.constraints = constraints;
        this.compiled = false;
    }
    
    /**
     * Compiles all constraints that are loaded into the report manager.
     * @param compiler The compiler that can do the actual checking.
     * @throws SQLException 
     */
    public void compile(ConstraintCompiler compiler) throws SQLException {
        // A null list compiles nothing but still marks the report compiled.
        if(this.constraints != null)
            for(Constraint c : this.constraints)
                c.compile(compiler);
        
        this.compiled = true;
    }

    /**
     * Fetches the constraints that are to be compiled.
     * @return the constraints
     */
    public List<Constraint> getConstraints() {
        return constraints;
    }

    /**
     * Sets the constraints to compile.
     * @param constraints the constraints to set.
     */
    public void setConstraints(List<Constraint> constraints) {
        // Replacing the constraints does not reset the compiled flag.
        this.constraints = constraints;
    }

    /**
     * Fetches the schema on which the checks are performed.
     * @return the schema
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * Sets the schema on which the checks are performed.
     * @param schema the schema to set
     */
    public void setSchema(Schema schema) {
        // Only stored; compile does not read the schema.
        this.schema = schema;
    }
}
