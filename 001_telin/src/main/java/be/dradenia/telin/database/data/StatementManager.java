/*
 * Caches prepared statements by integer statement type, holding either one generic statement per
 * type or one per (type, attribute) pair. executeStatement looks up the statement matching a
 * StatementStub and binds the stub's parameters to it. It then executes the statement and writes
 * any generated key and the update count back into the stub. closeAll closes every cached
 * statement, while clear only drops the references, so closeAll belongs before clear when the
 * statements are to be released.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.etl.AttributeStatementStub;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.PreparedDMLGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StatementManager
{
    /**
     * One statement per statement type; adding a second for the same type replaces the first
     * without closing it.
     */
    private final Map<Integer,PreparedStatement> genericStatements;
    /**
     * Two-level map, keyed by statement type and then by attribute name, for statements that
     * differ per attribute.
     */
    private final Map<Integer,Map<String,PreparedStatement>> attributeStatements;

    public StatementManager()
    {
        genericStatements = new HashMap<Integer,PreparedStatement>();
        attributeStatements = new HashMap<Integer,Map<String,PreparedStatement>>();
    }

    public void addGenericStatement(int statementType, PreparedStatement pStmt)
    {
        genericStatements.put(statementType, pStmt);
    }

    public void addAttributeStatement(int statementType, String attribute, PreparedStatement pStmt)
    {
        // The inner map is created lazily the first time a type gets an attribute statement.
        if(!attributeStatements.containsKey(statementType))
        {
            attributeStatements.put(statementType, new HashMap<String,PreparedStatement>());
        }

        attributeStatements.get(statementType).put(attribute, pStmt);
    }

    public PreparedStatement getGenericStatement(int statementType)
    {
        return genericStatements.get(statementType);
    }

    public PreparedStatement getAttributeStatement(int statementType, String attribute)
    {
        // Unlike executeStatement, this has no guard for a type with no attribute statements: the
        // outer get returns null and the second get throws NullPointerException.
        return attributeStatements.get(statementType).get(attribute);
    }

    public void executeStatement(StatementStub stub, Signature signature) throws SQLException
    {
        PreparedStatement preparedStatement;
        if(stub instanceof AttributeStatementStub)
        {
            AttributeStatementStub attributeStub = (AttributeStatementStub)stub;
            Map<String,PreparedStatement> typeStatements = attributeStatements.get(attributeStub.getStatementType());
            // A missing type or attribute leaves preparedStatement null, so the stub is skipped
            // and keeps its defaults, such as update count -1.
            preparedStatement = typeStatements == null ? null : typeStatements.get(attributeStub.getAttribute());
        }
        else
        {
            preparedStatement = genericStatements.get(stub.getStatementType());
        }

        if(preparedStatement != null)
        {
            // The statement is shared across stubs, so parameters bound for the previous stub are
            // cleared first.
            preparedStatement.clearParameters();

            for(int i = 0; i < stub.getParameters().size(); i++)
            {
                // JDBC parameters are 1-based, so list element 0 goes to parameter 1.
                PreparedDMLGenerator.setParameter(preparedStatement, i+1, stub.getParameters().get(i));
            }

            preparedStatement.execute();

            ResultSet generatedKeys = preparedStatement.getGeneratedKeys();

            try
            {
                while(generatedKeys.next())
                {
                    // Each primary-key column of each key row is read by name into the same single
                    // stub field. With a composite key or several rows, only the last value read
                    // remains.
                    for(String attributeName : signature.getPrimaryKey())
                    {
                        Comparable generatedKey = (Comparable)generatedKeys.getObject(attributeName);
                        stub.setGeneratedKey(generatedKey);
                    }
                }
            }
            finally
            {
                // Closed in finally so the key result set is released even if reading a column
                // throws.
                generatedKeys.close();
            }

            stub.setUpdateCount(preparedStatement.getUpdateCount());
        }
    }

    public void closeAll() throws SQLException
    {
        for(PreparedStatement p : genericStatements.values())
        {
            p.close();
        }

        for(Integer type : attributeStatements.keySet())
        {
            for(String attribute : attributeStatements.get(type).keySet())
            {
                attributeStatements.get(type).get(attribute).close();
            }
        }
    }

    public void clear()
    {
        genericStatements.clear();
        attributeStatements.clear();
    }
}
