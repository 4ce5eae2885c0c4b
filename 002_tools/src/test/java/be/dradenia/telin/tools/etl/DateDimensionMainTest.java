/*
 * Checks the day rows that DateDimensionMain.main writes to dim_date on the WAREHOUSE connection.
 * Before the run, existing days from 1990 to 2100 are moved 10000 years ahead and the highest
 * technical_key is noted. After the run, one query over the keys above that one checks the count,
 * the range and two sample days. The new rows are then deleted and the moved days are moved back.
 */
package be.dradenia.telin.tools.etl;

import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DateDimensionMain fills dim_date with one row per day from 1990 to 2100. Days already in dim_date
 * step 10000 years aside during the run (natural_key is unique) and come back afterwards; the rows
 * the run made are deleted.
 */
public class DateDimensionMainTest {

    @Test
    public void fillsOneRowPerDay() throws Exception {
        try (Connection connection = ConnectionManager.getConnection(ConnectionManager.WAREHOUSE_CONNECTION);
                Statement statement = connection.createStatement()) {
            // COALESCE gives 0 on an empty table, so every row then counts as made by the run.
            ResultSet rs = statement.executeQuery("SELECT COALESCE(MAX(technical_key), 0) FROM dim_date");
            rs.next();
            long lastKey = rs.getLong(1);
            statement.executeUpdate("UPDATE dim_date SET natural_key = natural_key + INTERVAL '10000 years'"
                    + " WHERE natural_key BETWEEN '1990-01-01' AND '2100-12-31'");
            PreparedStatement select = connection.prepareStatement("SELECT COUNT(*), MIN(natural_key), MAX(natural_key),"
                    + " COUNT(*) FILTER (WHERE natural_key = '2000-02-29' AND year = 2000 AND month_of_year = 2 AND quarter = 1"
                    + " AND day_of_month = 29 AND day_of_week = 3 AND day_of_year = 60 AND month_name = 'February'"
                    + " AND seazon = 'Winter' AND day = 'Tuesday' AND actual_date = natural_key),"
                    + " COUNT(*) FILTER (WHERE natural_key = '2024-03-21' AND seazon = 'Spring' AND day = 'Thursday')"
                    + " FROM dim_date WHERE technical_key > ?");
            select.setLong(1, lastKey);
            try {
                DateDimensionMain.main(new String[0]);

                rs = select.executeQuery();
                assertTrue(rs.next());
                // 1990 through 2100 is 111 years of 365 days plus 27 leap days (1992 to 2096 in
                // steps of 4, with 2000 included and 2100 excluded): 40515 + 27 = 40542.
                assertEquals(40542, rs.getInt(1));
                assertEquals("1990-01-01", rs.getString(2));
                assertEquals("2100-12-31", rs.getString(3));
                assertEquals(1, rs.getInt(4));
                assertEquals(1, rs.getInt(5));
            } finally {
                PreparedStatement delete = connection.prepareStatement("DELETE FROM dim_date WHERE technical_key > ?");
                delete.setLong(1, lastKey);
                delete.executeUpdate();
                // The range 11990 to 12100 is exactly the 1990 to 2100 range after the shift made
                // before the run.
                statement.executeUpdate("UPDATE dim_date SET natural_key = natural_key - INTERVAL '10000 years'"
                        + " WHERE natural_key BETWEEN '11990-01-01' AND '12100-12-31'");
            }
        }
    }
}
