package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DataConvertor;
import be.dradenia.telin.database.sql.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * We pass a query as extraction criterium.
 */
@XmlType(name="QueryComplexObjectFetcher")
@XmlRootElement(name = "QueryComplexObjectFetcher")
public class QueryComplexObjectFetcher extends BindedComplexObjectFetcher{
    
    /**
     * Its toString() is the SQL that fetch executes.
     */
    @XmlElement(name="Query")    
    protected Query query;

    public QueryComplexObjectFetcher(Query query, DBBinder binder) {
        super(binder);
        this.query = query;
    }

    public QueryComplexObjectFetcher(Query query, DBBinder binder, SimpleDateFormat dateFormat) {
        super(binder, dateFormat);
        this.query = query;
    }

    /**
     * Leaves the binder null; one must be set before fetch or getSignature.
     */
    public QueryComplexObjectFetcher(Query query) {
        this.query = query;
    }

    public QueryComplexObjectFetcher(DBBinder binder) {
        super(binder);
    }

    public QueryComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat) {
        super(binder, dateFormat);
    }

    public QueryComplexObjectFetcher() {
    }

    @Override
    public String generateSQL() {
        // Evaluated on each fetch, so changes to the query apply from the next call.
        return query.toString();
    }

    /**
     * @return the query
     */
    public Query getQuery() {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Creates a signature of the fetched objects, meant for ETL-preparation
     * of history-tables.
     * @return 
     */
    public Signature getSignature() throws SQLException{
        //copy instance of query
        //put a WHERE-clause to it that never equals true, as in 'WHERE 1=0'
        //which results into an empty query, but with metadata.
        //get connection and execute this query in fetching the metadata.
        //pick out attribute-names and datatypes from it.
        Query copy = new Query(query);
        String attributeName;
        int attributeType;
        Signature signature;
        Map<String, Object> attributeProperties;
        Connection connection;
        Statement statement;
        ResultSet resultSet;
        ResultSetMetaData metaData;
        // Example: a WHERE of "a > 5" becomes "a > 5 AND 1=0"; an empty WHERE becomes "1=0".
        if (copy.getWhere() != null && !copy.getWhere().isEmpty()){
            copy.setWhere(copy.getWhere().concat(" AND 1=0"));
        } else {
            copy.setWhere("1=0");
        }
        // Each column maps to a property map holding only datatype, the DataConvertor name for its
        // JDBC type code.
        signature = new Signature();
        // Opens a connection of its own, apart from the one managed by open() and close().
        connection = binder.getConnection(encoding);
        statement = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(copy.toString());        
            metaData = resultSet.getMetaData();
            // JDBC column indexes start at 1.
            for (int i = 1; i <=  metaData.getColumnCount(); i++){
                attributeName = metaData.getColumnName(i);
                attributeType = metaData.getColumnType(i);
                attributeProperties = new HashMap<String, Object>();
                attributeProperties.put("datatype", DataConvertor.convert(attributeType).toString());
                signature.put(attributeName, attributeProperties);
            }
            resultSet.close();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        }
        return signature;
    }
}
