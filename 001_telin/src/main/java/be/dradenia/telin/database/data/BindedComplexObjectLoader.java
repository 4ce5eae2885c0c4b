/*
 * Holds the target binder and table signature that loaders writing ComplexObjects share, along
 * with the connection, DML generator and statement manager they use. prepare must run before any
 * statement is created: it opens the target connection and sets the generator's vendor from the
 * binder's connection info. close passes closeAll to the statement manager and then closes the
 * connection.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.PreparedDMLGenerator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Abstract class laying the skeleton for all loader classes with
 * a DBBinder known in advance.
 *
 */
public abstract class BindedComplexObjectLoader extends AbstractComplexObjectLoader{
    protected DBBinder targetBinder;
    protected Signature targetSignature;
    protected PreparedDMLGenerator codeGenerator = new PreparedDMLGenerator();
    protected StatementManager statementManager = new StatementManager();
    protected Connection targetConnection;
            
    /**
     * Stores settings only; no connection is opened until prepare runs.
     */
    public BindedComplexObjectLoader(DBBinder binder, Signature targetSignature) {
        this.targetBinder = binder;
        this.targetSignature = targetSignature;
    }

    public BindedComplexObjectLoader() {
    }
    
    protected void prepare() throws SQLException{
        // The encoding is fixed to UTF8 here, unlike the fetcher, which passes its inherited
        // encoding field.
        targetConnection = targetBinder.getConnection(Encoding.UTF8);
        codeGenerator.setVendor(targetBinder.getConnectionInfo().getVendor());
    }
    
    public void close() throws SQLException{
        // The null checks let close run even when prepare never ran or failed before a connection
        // was obtained.
        if (statementManager != null){
            statementManager.closeAll();
        }
        if (targetConnection != null){
            targetConnection.close();
        }
    }
    
        /**
     * @return the targetBinder
     */
    public DBBinder getTargetBinder() {
        return targetBinder;
    }

    /**
     * @param targetBinder the targetBinder to set
     */
    public void setTargetBinder(DBBinder targetBinder) {
        this.targetBinder = targetBinder;
    }

    /**
     * @return the targetSignature
     */
    public Signature getTargetSignature() {
        return targetSignature;
    }

    /**
     * @param targetSignature the targetSignature to set
     */
    public void setTargetSignature(Signature targetSignature) {
        this.targetSignature = targetSignature;
    }
    
}
