/*
 * Runs the SELECT returned by a subclass's generateSQL on a connection obtained from a DBBinder,
 * and turns each result row into a ComplexObject keyed by column name. Connections are handled in
 * one of two modes. With autoManageConnection true, each fetch opens a connection and statement
 * and closes them afterwards. With it false, the constructor opens them once and later fetches
 * reuse them until close is called. open, fetch and close share the connection and statement
 * fields. SQL errors are logged rather than thrown, so callers may get a partial or empty list.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.sql.DataConvertor;
import be.dradenia.telin.datastructure.ComplexObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract parent-class of classes which fetch a SELECT-clause from a source, with
 * a binder to the source known in advance.
 *
 */

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "BindedComplexObjectFetcher")
@XmlRootElement(name="BindedComplexObjectFetcher")
public abstract class BindedComplexObjectFetcher extends AbstractComplexObjectFetcher{
    /**
     * With XmlAccessType.NONE only annotated fields are mapped, so the binder is written as a
     * Binder element while autoManageConnection is not mapped at all.
     */
    @XmlElement(name="Binder")
    /**
     * Class handles extraction of database
     */
    protected DBBinder binder;
    /**
     * True means each fetch opens and closes its own connection; false keeps one connection across
     * fetches until close is called explicitly.
     */
    protected boolean autoManageConnection = true;
    
    /**
     * Only open assigns these two fields; fetch uses the statement and close releases both.
     */
    @XmlTransient
    private Connection connection;
    @XmlTransient
    private Statement statement;    
    
    /**
     * Constructors without a date format use a day/month/year pattern, and those without a mode
     * use automatic connection handling.
     */
    public BindedComplexObjectFetcher(DBBinder binder, boolean autoManageConnections){
        this(binder, new SimpleDateFormat("dd/MM/yyyy"), autoManageConnections);
    }
    
    public BindedComplexObjectFetcher(DBBinder binder){
        this(binder, new SimpleDateFormat("dd/MM/yyyy"), true);
    }
    
    public BindedComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat){
        this(binder, dateFormat, true);
    }
    
    /**
     * In manual mode the connection is opened right away. A failure is only logged and leaves
     * statement null, so the first fetch tries open again.
     */
    public BindedComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat, boolean autoManageConnections){
        super(dateFormat);
        this.binder = binder;
        autoManageConnection = autoManageConnections;
        if (!autoManageConnections){
            try {
                open();
            } catch (SQLException ex) {
                Logger.getLogger(BindedComplexObjectFetcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Leaves binder null until setBinder is called; autoManageConnection keeps its default of
     * true.
     */
    public BindedComplexObjectFetcher() {
    }
    
    
    @Override
    public ArrayList<ComplexObject> fetch(){
        ArrayList<ComplexObject> listOfObjects = new ArrayList<ComplexObject>();
        ResultSet resultSet;
        ResultSetMetaData metaData;
        ComplexObject object;
        String lookupName, attributeName;
        Object attributeValue;
        
        try{
            // In auto mode each fetch opens its own connection and closes it after reading;
            // otherwise the connection from the constructor is reused, or opened here if there is none.
            if (autoManageConnection || statement == null) open();
            // generateSQL is called on every fetch, so a subclass may return different SQL each
            // time.
            resultSet = statement.executeQuery(generateSQL());
            try{
                metaData = resultSet.getMetaData();
                while (resultSet.next()){
                    object = new ComplexObject();
                    // JDBC columns are numbered from 1, hence the inclusive upper bound.
                    for (int i = 1; i <= metaData.getColumnCount(); i++){
                        // Values are read back by column name. If two columns share a name, the
                        // lookup by name returns the first of them and the same key is written
                        // again, so the object holds one entry for that name.
                        attributeName = lookupName = metaData.getColumnName(i);
                        attributeValue = resultSet.getObject(lookupName);
                        object.put(attributeName, DataConvertor.convert(attributeValue));
                    }
                    listOfObjects.add(object);
                }
                resultSet.close();
            } finally {
                if (resultSet != null){
                    resultSet.close();
                }
            }
        }
        catch (SQLException e){
            // The error is only logged, and the rows read before the failure are still returned.
            Logger.getLogger(ComplexObjectFetcher.class.getName()).log(Level.SEVERE, null, e);
        }
        finally {
            // Only auto mode closes here; in manual mode the connection stays open for the next
            // fetch.
            if (autoManageConnection){
                try {
                    close();
                } catch (SQLException e) {
                    Logger.getLogger(ComplexObjectFetcher.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        return listOfObjects;
    }

    /**
     * @return the binder
     */
    public DBBinder getBinder() {
        return binder;
    }

    /**
     * @param binder the binder to set
     */
    public void setBinder(DBBinder binder) {
        this.binder = binder;
    }

    /**
     * @return the autoManageConnection
     */
    public boolean isAutoManageConnection() {
        return autoManageConnection;
    }

    /**
     * @param autoManageConnection the autoManageConnection to set
     */
    public void setAutoManageConnection(boolean autoManageConnection) {
        this.autoManageConnection = autoManageConnection;
    }
    
    public abstract String generateSQL();
    
    /**
     * Only acts when there is no connection or it has been closed; it then replaces both the
     * connection and the statement, so repeated calls reuse an open connection.
     */
    public void open() throws SQLException{
        if (connection == null || connection.isClosed()){
            connection = binder.getConnection(encoding);
            if (statement != null && !statement.isClosed()){
                statement.close();
            }
            statement = connection.createStatement();
            // The fetch size is a hint to the driver about how many rows to pull per round trip.
            statement.setFetchSize(50000);
        } // else do nothing
    }
    
    /**
     * The fields are not reset to null; a later open notices the closed connection through
     * isClosed and replaces both the connection and the statement.
     */
    public void close() throws SQLException{
        if (connection != null){
            connection.close();
        }
        if (statement != null){
            statement.close();
        }
    }    
}
