/*
 * Describes one statement execution for StatementManager. Its statement type selects the prepared
 * statement, and its list supplies the positional parameter values. After execution the manager
 * writes the generated key and update count back into it.
 */
package be.dradenia.telin.database.data;

import java.util.List;

public class StatementStub
{
    private int statementType;
    private List parameters;
    private Comparable generatedKey;
    /**
     * Starts at -1, the JDBC value for "no update count", and keeps it if the manager finds no
     * statement for this stub.
     */
    private int updateCount = -1;

    public StatementStub(int statementType, List parameters)
    {
        this.statementType = statementType;
        this.parameters = parameters;
    }

    public int getStatementType()
    {
        return statementType;
    }

    public void setStatementType(int statementType)
    {
        this.statementType = statementType;
    }

    public List getParameters()
    {
        return parameters;
    }

    public void setParameters(List parameters)
    {
        this.parameters = parameters;
    }

    public Comparable getGeneratedKey()
    {
        return generatedKey;
    }

    public void setGeneratedKey(Comparable generatedKey)
    {
        this.generatedKey = generatedKey;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public void setUpdateCount(int updateCount)
    {
        this.updateCount = updateCount;
    }
}
