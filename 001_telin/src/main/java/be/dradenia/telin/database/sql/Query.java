package be.dradenia.telin.database.sql;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SELECT statement kept as its separate clauses, each without its keyword, e.g. select
 * "name, id" and from "org_unit". toString() gives the statement to run.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Query", propOrder = {"select", "from", "where", "group", "having", "order", "limit"})
@XmlRootElement(name = "Query")
public class Query {

    @XmlElement(name = "Select")
    private String select = "";
    @XmlElement(name = "From")
    private String from = "";
    @XmlElement(name = "Where")
    private String where = "";
    @XmlElement(name = "Group")
    private String group = "";
    @XmlElement(name = "Having")
    private String having = "";
    @XmlElement(name = "Order")
    private String order = "";
    @XmlElement(name = "Limit")
    private String limit = "";

    public Query() {
    }

    /**
     * Creates a copy of a query, so that the copy's clauses can change without touching the
     * original.
     * @param query The query to copy.
     */
    public Query(Query query) {
        this.select = query.select;
        this.from = query.from;
        this.where = query.where;
        this.group = query.group;
        this.having = query.having;
        this.order = query.order;
        this.limit = query.limit;
    }

    /**
     * The SELECT and FROM clauses are always written; every other clause only when it is neither
     * null nor empty. Example: "SELECT name FROM org_unit WHERE id > 5 ORDER BY name LIMIT 10".
     */
    @Override
    public String toString() {
        return "SELECT " + select + " FROM " + from
                + clause(" WHERE ", where)
                + clause(" GROUP BY ", group)
                + clause(" HAVING ", having)
                + clause(" ORDER BY ", order)
                + clause(" LIMIT ", limit);
    }

    private static String clause(String keyword, String value) {
        return (value == null || value.isEmpty()) ? "" : keyword + value;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getHaving() {
        return having;
    }

    public void setHaving(String having) {
        this.having = having;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }
}
