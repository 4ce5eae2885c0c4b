/*
 * Fetches the rows of a Query in consecutive batches ordered on a truncation attribute, returning
 * one batch per fetch call. The first call opens a connection and counts the matching rows whose
 * truncation attribute is not null. For each batch, generateSQL adds a "greater than the last
 * returned value" filter and a vendor-specific row limit. Each batch is trimmed so that all rows
 * sharing one truncation value land in the same batch. When the count is reached, the connection
 * is closed and the state is reset, so the following fetch starts over from the first batch.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="TruncatedComplexObjectFetcher")
@XmlRootElement(name="TruncatedComplexObjectFetcher")
public class TruncatedComplexObjectFetcher extends QueryComplexObjectFetcher
{
    /**
     * Row limit per batch; fetch doubles it temporarily while a batch holds a single truncation
     * value, then restores it.
     */
    @XmlAttribute
    private int maxNumberOfObjects;

    /**
     * Attribute whose values order and split the batches; values are compared with equals across
     * fetched objects.
     */
    @XmlAttribute
    private String truncationAttribute;

    @XmlTransient
    private DMLGenerator sqlGenerator;

    /**
     * Highest truncation value returned so far; null before the first batch, so generateSQL then
     * adds no lower bound.
     */
    @XmlTransient
    private Object lastValue;

    /**
     * Row total from the COUNT(*) query, compared with objectsImported to detect the final batch.
     */
    @XmlTransient
    private long objectsToImport = 0;

    @XmlTransient
    private long objectsImported = 0;

    @XmlTransient
    private boolean hasMoreTruncations = true;

    /**
     * Set again once the final batch is returned, so the following fetch reconnects and recounts.
     */
    @XmlTransient
    private boolean needsInitialisation = true;

    @XmlTransient
    private Connection connection;

    public TruncatedComplexObjectFetcher(Query query, DBBinder binder)
    {
        super(binder);
        this.sqlGenerator = new DMLGenerator();
        this.query = query;
    }

    public TruncatedComplexObjectFetcher(Query query, DBBinder binder, SimpleDateFormat dateFormat)
    {
        super(binder, dateFormat);
        this.sqlGenerator = new DMLGenerator();
        this.query = query;
    }

    public TruncatedComplexObjectFetcher(Query query)
    {
        this.sqlGenerator = new DMLGenerator();
        this.query = query;
    }

    public TruncatedComplexObjectFetcher(DBBinder binder)
    {
        super(binder);

        this.sqlGenerator = new DMLGenerator();
    }

    public TruncatedComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat)
    {
        super(binder, dateFormat);

        this.sqlGenerator = new DMLGenerator();
    }

    public TruncatedComplexObjectFetcher()
    {
        this.sqlGenerator = new DMLGenerator();
    }

    public TruncatedComplexObjectFetcher(int maxNumberOfObjects, String truncationAttribute, Query query, DBBinder binder)
    {
        super(query, binder);

        this.maxNumberOfObjects = maxNumberOfObjects;
        this.truncationAttribute = truncationAttribute;

        this.sqlGenerator = new DMLGenerator();
    }

    @Override
    public ArrayList<ComplexObject> fetch()
    {
        // The vendor is read from the binder on each call, before any SQL is generated.
        sqlGenerator.setVendor(binder.getConnectionInfo().getVendor());

        if(needsInitialisation)
        {
            try
            {
                initialize();
            }
            catch(SQLException ex)
            {
                // needsInitialisation stays true after a failed count, so the next call retries
                // initialisation; this call returns an empty list.
                Logger.getLogger(TruncatedComplexObjectFetcher.class.getName()).log(Level.SEVERE, null, ex);
                hasMoreTruncations = false;
                return new ArrayList<ComplexObject>();
            }
        }

        if(hasMoreTruncations)
        {
            ArrayList<ComplexObject> nextTruncation = super.fetch();

            // A batch of one truncation value only would be emptied below, so it is fetched again
            // with a doubled limit until it reaches past that value or holds all remaining rows.
            int limit = maxNumberOfObjects;
            while(nextTruncation.size() > 1 && objectsImported + nextTruncation.size() < objectsToImport
                    && nextTruncation.get(0).get(truncationAttribute).equals(nextTruncation.get(nextTruncation.size()-1).get(truncationAttribute)))
            {
                // The field is doubled, not a local, because generateSQL reads it. lastValue is
                // unchanged, so the same rows are requested again. Example: with limit 100 and 100
                // rows all of value 7, the rows are fetched again at 200, then 400, until a
                // different value ends the batch or the remaining count is covered.
                maxNumberOfObjects *= 2;
                nextTruncation = super.fetch();
            }
            // Restores the configured limit so the next batch starts at the normal size.
            maxNumberOfObjects = limit;

            // Unless this is the final batch, drop trailing entries sharing the last truncation value,
            // so they are fetched together in the next batch
            if(           nextTruncation != null
                    &&    nextTruncation.size() > 1
                    &&    objectsImported + nextTruncation.size() < objectsToImport)
            {
                // Example: with values 1,1,2,3,3 and more rows remaining, both 3s are removed and
                // lastValue becomes 2, so the next "> 2" batch fetches every 3 together. The loop
                // above only exits here with differing first and last values, so at least one row
                // survives.
                Object toReduce = nextTruncation.get(nextTruncation.size()-1).get(truncationAttribute);

                while(   !nextTruncation.isEmpty()
                        && toReduce.equals(nextTruncation.get(nextTruncation.size()-1).get(truncationAttribute)))
                {
                    nextTruncation.remove(nextTruncation.size()-1);
                }
            }

            // An empty batch keeps the previous lastValue.
            if(!nextTruncation.isEmpty())
                lastValue = nextTruncation.get(nextTruncation.size()-1).get(truncationAttribute);

            // Only the trimmed size is counted, so dropped rows still count as owed and come in
            // the next batch.
            objectsImported += nextTruncation.size();

            // Reaching the count taken at initialisation ends the run: the state is reset and the
            // connection opened by initialize is closed.
            if(objectsImported >= objectsToImport)
            {
                needsInitialisation = true;
                hasMoreTruncations = false;

                try
                {
                    connection.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(TruncatedComplexObjectFetcher.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            return nextTruncation;
        }
        else
        {
            return new ArrayList<ComplexObject>(); // nothing more
        }
    }

    private void initialize() throws SQLException
    {
        // encoding is an inherited field. The connection stays open across fetch calls until the
        // final batch closes it.
        connection = binder.getConnection(encoding);

        hasMoreTruncations = true;

        // First, count number of objects to import, by executing a SELECT COUNT(*) query.
        objectsImported = 0;
        lastValue = null;
        try
        {
            countObjectsToImport();
        }
        catch(SQLException ex)
        {
            // fetch never reaches its own close after a failed count, so the new connection is
            // closed here.
            connection.close();
            throw ex;
        }

        needsInitialisation = false;
    }

    public int getMaxNumberOfObjects()
    {
        return maxNumberOfObjects;
    }

    public void setMaxNumberOfObjects(int maxNumberOfObjects)
    {
        this.maxNumberOfObjects = maxNumberOfObjects;
    }

    public String getTruncationAttribute()
    {
        return truncationAttribute;
    }

    public void setTruncationAttribute(String truncationAttribute)
    {
        this.truncationAttribute = truncationAttribute;
    }

    /**
     * Turns false after the final batch or a failed initialisation; the next fetch sets it true
     * again.
     */
    public boolean hasMoreTruncations()
    {
        return hasMoreTruncations;
    }

    private void countObjectsToImport() throws SQLException
    {
        Query deepCopyQuery = new Query(query);

        deepCopyQuery.setSelect("COUNT(*)");

        // The fetched objects must have a non-null truncation attribute. If truncation attribute is null, it's an
        // invalid object.
        if(deepCopyQuery.getWhere() != null && !deepCopyQuery.getWhere().isEmpty())
        {
            // The count uses the query's filter plus the same non-null condition the batch query
            // adds, so objectsToImport matches the rows the batches can return.
            deepCopyQuery.setWhere("(" + deepCopyQuery.getWhere() + ") AND " + sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) + " IS NOT NULL");
        }
        else
        {
            deepCopyQuery.setWhere(sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) + " IS NOT NULL");
        }

        String queryString = deepCopyQuery.toString();

        Statement stmt = connection.createStatement();
        try
        {
            ResultSet resultSet = stmt.executeQuery(queryString);

            // With no result row, objectsToImport keeps its previous value, initially 0.
            if(resultSet.next())
            {
                objectsToImport = resultSet.getLong(1);
            }

            resultSet.close();
        }
        finally
        {
            stmt.close();
        }
    }

    @Override
    public String generateSQL()
    {
        String strValue;

        // Renders lastValue as the SQL literal for the "greater than" filter below; it is only
        // used when lastValue is not null.
        strValue = sqlGenerator.stringValue(lastValue, false);

        Query original = query;
        Query copy = new Query(original);

        // Override order, must be on truncation attribute for proper truncation
        if(        original.getOrder() != null &&
                !original.getOrder().isEmpty())
        {
            // Ordering on the truncation attribute first makes each batch a contiguous run of
            // values, which the "greater than lastValue" filter and the trimming in fetch rely on;
            // the query's own order only breaks ties.
            copy.setOrder(sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) + ", " + query.getOrder());
        }
        else
        {
            copy.setOrder(sqlGenerator.getColumnName(query.getSelect(), truncationAttribute));
        }

        // The fetched objects must have a non-null truncation attribute. If truncation attribute is null, it's an
        // invalid object.
        if(copy.getWhere() != null && !copy.getWhere().isEmpty())
        {
            copy.setWhere("(" + copy.getWhere() + ") AND " +
                    sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) +
                    " IS NOT NULL");
        }
        else
        {
            copy.setWhere(
                    sqlGenerator.getColumnName(copy.getSelect(),
                            sqlGenerator.getColumnName(query.getSelect(), truncationAttribute)) + " IS NOT NULL");
        }

        // Example: with lastValue 42 and where "a = 1", the clause becomes "(a = 1) AND c IS NOT
        // NULL AND c > 42", with c being the name getColumnName returns.
        if(lastValue != null)
        {
            if(copy.getWhere() != null && !copy.getWhere().isEmpty())
            {
                copy.setWhere(copy.getWhere().concat(       " AND " +
                        sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) +
                        " > " + strValue));
            }
            else
            {
                copy.setWhere(sqlGenerator.getColumnName(query.getSelect(), truncationAttribute) + " > " + strValue);
            }
        }

        // This copy: truncated with limit clause (MySQL, PostgreSQL), top clause (SQL Server) or subquery ROWNUM (Oracle)
        String vendor = binder.getConnectionInfo().getVendor();

        if(        "MySQL".equals(vendor) ||
                "PostGreSQL".equals(vendor))
        {
            copy.setLimit("" + maxNumberOfObjects);
        }
        else if(   "SQLServer".equals(vendor))
        {
            // SQL Server takes the row cap as TOP at the start of the select list.
            copy.setSelect("TOP ".concat(Long.toString(maxNumberOfObjects)).concat(" ").concat(copy.getSelect()));
        }
        else if(   "Oracle".equals(vendor))
        {
            // Put current query in subquery
            String subquery = "(" + copy.toString() + ")";

            copy.setSelect("*");
            copy.setFrom(subquery);

            // Filter rows from the subquery
            copy.setWhere("ROWNUM <= " + maxNumberOfObjects);

            // Clear clauses already applied inside the subquery
            copy.setGroup("");
            copy.setHaving("");
            copy.setLimit("");
            copy.setOrder("");
        }

        // For any other vendor name no row limit is added, so a single batch can return all
        // remaining rows.
        return copy.toString();
    }
}
