package be.dradenia.telin.tools.database;

/**
 * A column of a table in the output database. Its text form is "table.column", the form in which
 * destinations are stored.
 */
public class DBAttribute {

    private final String table;
    private final String column;

    public DBAttribute(String table, String column) {
        this.table = table;
        this.column = column;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return table + "." + column;
    }

}
