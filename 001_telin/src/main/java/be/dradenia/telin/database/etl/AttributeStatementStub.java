package be.dradenia.telin.database.etl;

import be.dradenia.telin.database.data.StatementStub;

import java.util.List;

/**
 * A statement stub that also names the attribute its statement was prepared for, so that
 * StatementManager picks the statement registered under that type and attribute.
 */
public class AttributeStatementStub extends StatementStub
{
    private String attribute;

    public AttributeStatementStub(int statementType, List parameters, String attribute)
    {
        super(statementType, parameters);
        this.attribute = attribute;
    }

    public String getAttribute()
    {
        return attribute;
    }
}
