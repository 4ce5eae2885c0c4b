/*
 * Concrete fetcher whose SQL is a plain string kept in the sql field and handed back unchanged by
 * generateSQL, so fetch runs exactly that text. The constructors pass binder, date format and
 * connection mode up to the parent. Those without a binder leave it unset, and all those without a
 * mode use automatic connection handling. The sql field is the only one this class adds to the XML
 * form, mapped as an attribute.
 */
package be.dradenia.telin.database.data;

import be.dradenia.telin.database.DBBinder;

import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fetches the records returned by a given SQL string.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ComplexObjectFetcher")
@XmlRootElement(name = "ComplexObjectFetcher")
public class ComplexObjectFetcher extends BindedComplexObjectFetcher {

    /**
     * Stays null for the constructors that take no SQL until setSql is called.
     */
    @XmlAttribute
    private String sql;

    public ComplexObjectFetcher(String sql, DBBinder binder) {
        super(binder);
        this.sql = sql;
    }

    public ComplexObjectFetcher(String sql, DBBinder binder, SimpleDateFormat dateFormat) {
        this(sql, binder, dateFormat, true);

    }

    /**
     * In manual mode the parent opens the connection before sql is assigned; the SQL is read only
     * later, when fetch calls generateSQL.
     */
    public ComplexObjectFetcher(String sql, DBBinder binder, SimpleDateFormat dateFormat, boolean autoManageConnection) {
        super(binder, dateFormat, autoManageConnection);
        this.sql = sql;
    }

    /**
     * No binder is set here, so setBinder must come before fetch because open reads the binder.
     */
    public ComplexObjectFetcher(String sql) {
        this.sql = sql;
    }

    public ComplexObjectFetcher(DBBinder binder) {
        this(binder, true);
    }

    public ComplexObjectFetcher(DBBinder binder, boolean autoManageConnection) {
        super(binder, autoManageConnection);
    }

    public ComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat) {
        this(binder, dateFormat, true);
    }

    public ComplexObjectFetcher(DBBinder binder, SimpleDateFormat dateFormat, boolean autoManageConnection) {
        super(binder, dateFormat, autoManageConnection);
    }

    public ComplexObjectFetcher() {
    }

    /**
     * @return the sql
     */
    public String getSql() {
        return sql;
    }

    /**
     * @param sql the sql to set
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * This method generates the sql 
     */
    @Override
    public String generateSQL() {
        // Returned without changes, so the supplied text is executed as written.
        return sql;
    }
}
