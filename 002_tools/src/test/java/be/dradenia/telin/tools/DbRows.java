package be.dradenia.telin.tools;

import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Test helper: makes, reads and removes a test's own rows through ConnectionManager (type 1 CONFIG,
 * 2 OUTPUT).
 */
public final class DbRows {

    private DbRows() {
    }

    /** Runs an insert, update or delete and returns the number of rows it touched. */
    public static int update(int db, String sql) throws Exception {
        try (Connection c = ConnectionManager.getConnection(db)) {
            return c.createStatement().executeUpdate(sql);
        }
    }

    /** The first column of the first row, e.g. of "insert ... returning id". */
    public static long id(int db, String sql) throws Exception {
        try (Connection c = ConnectionManager.getConnection(db); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** The rows of the query, one line each, columns joined by "|". */
    public static String text(int db, String query) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = ConnectionManager.getConnection(db); ResultSet rs = c.createStatement().executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
