/*
 * Builds a calendar dimension with one record per day from 1 January 1990 through 31 December 2100
 * and loads it into the dim_date table of the warehouse. generate walks a mutable Calendar forward
 * one day at a time and stores an independent copy per day. transform then adds the derived year,
 * month, quarter, season, day and week columns to each record. main reads the warehouse schema
 * through a JAXB-loaded Schematizer and feeds every record to a ComplexObjectInserter in date
 * order.
 */
package be.dradenia.telin.tools.etl;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectInserter;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.ConnectionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class DateDimensionMain {

    /**
     * Table name looked up in the schematized warehouse schema to choose the insert target.
     */
    private static final String DIM_DATE = "dim_date";

    /**
     * Generates a calendar dimension for the years specified, and inserts it
     * into the data warehouse.
     *
     * @param args
     */
    public static void main(String[] args) throws SQLException, JAXBException {
        // Both bounds are inclusive: generation stops only once the year exceeds 2100, so the last
        // record is 31 December 2100.
        List<ComplexObject> listOfDays = transform(generate(1990, 2100));

        JAXBContext context = JAXBContext.newInstance("be.dradenia.telin");
        Unmarshaller u = context.createUnmarshaller();

        DBBinder binder = ConnectionManager.getBinder(ConnectionManager.WAREHOUSE_CONNECTION);
        // Resolved relative to the working directory, so the tool must run from the folder that
        // holds cfg/.
        Schematizer schematizer = (Schematizer) u.unmarshal(new File("cfg/schematizer-warehouse.xml"));
        try {
            Schema schema = schematizer.schematize(binder.getConnectionInfo());

            ComplexObjectInserter inserter = new ComplexObjectInserter(binder, schema.get(DIM_DATE));
            for (ComplexObject complexObject : listOfDays) {
                inserter.load(complexObject);
            }
            // Not reached when a load throws; the exception is logged and then rethrown, so main
            // ends with an error.
            inserter.close();
        } catch (MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(DateDimensionMain.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            Logger.getLogger(DateDimensionMain.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calendar.add rolls over month and year boundaries, e.g. 31 December 1990 plus one day gives
     * 1 January 1991, and leap days are included. The time of day stays whatever getInstance
     * returned.
     */
    private static List<ComplexObject> generate(int startYear, int endYear) {
        ArrayList<ComplexObject> records = new ArrayList<>();

        Calendar cdr = Calendar.getInstance();
        cdr.set(Calendar.YEAR, startYear);
        cdr.set(Calendar.MONTH, 0);
        cdr.set(Calendar.DAY_OF_MONTH, 1);

        while (cdr.get(Calendar.YEAR) <= endYear) {
            ComplexObject record = new ComplexObject();
            // cdr is mutated on every pass, so each record needs its own Calendar; storing cdr
            // itself would leave every record pointing at the final date.
            record.put("actual_date", deepCopy(cdr));

            records.add(record);
            cdr.add(Calendar.DAY_OF_YEAR, 1);
        }

        return records;
    }

    /**
     * Only year, month and day are copied. The copy keeps the current time of day and the default
     * time zone from getInstance.
     */
    private static Calendar deepCopy(Calendar c) {
        Calendar copy = Calendar.getInstance();

        copy.set(Calendar.YEAR, c.get(Calendar.YEAR));
        copy.set(Calendar.MONTH, c.get(Calendar.MONTH));
        copy.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

        return copy;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1 before month number, name, quarter and season are
     * derived. natural_key refers to the same Calendar object as actual_date.
     */
    private static ComplexObject transform(ComplexObject record) {
        Calendar date = (Calendar) record.get("actual_date");

        record.put("year", date.get(Calendar.YEAR));
        record.put("month_of_year", date.get(Calendar.MONTH) + 1);
        record.put("month_name", getMonthName(date.get(Calendar.MONTH) + 1));
        record.put("quarter", getQuarter(date.get(Calendar.MONTH) + 1));
        record.put("seazon", getSeazon(date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)));
        record.put("day_of_month", date.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is the numbering getDayName
        // expects.
        record.put("day_of_week", date.get(Calendar.DAY_OF_WEEK));
        record.put("day_of_year", date.get(Calendar.DAY_OF_YEAR));
        record.put("day", getDayName(date.get(Calendar.DAY_OF_WEEK)));
        // Week numbers follow the default locale's first day of week and minimal days in the first
        // week.
        record.put("week_of_month", date.get(Calendar.WEEK_OF_MONTH));
        record.put("week_of_year", date.get(Calendar.WEEK_OF_YEAR));
        record.put("natural_key", date);

        return record;

    }

    /**
     * Expects a one-based month (1 = January).
     */
    private static String getMonthName(int month) {
        switch (month) {
            case 1:
                return "January";
            case 2:
                return "February";
            case 3:
                return "March";
            case 4:
                return "April";
            case 5:
                return "May";
            case 6:
                return "June";
            case 7:
                return "July";
            case 8:
                return "August";
            case 9:
                return "September";
            case 10:
                return "October";
            case 11:
                return "November";
            case 12:
                return "December";
        }

        return "Unknown";
    }

    private static String getDayName(int dayInWeek) {
        switch (dayInWeek) {
            case 1:
                return "Sunday";
            case 2:
                return "Monday";
            case 3:
                return "Tuesday";
            case 4:
                return "Wednesday";
            case 5:
                return "Thursday";
            case 6:
                return "Friday";
            case 7:
                return "Saturday";
        }

        return "Friday";
    }

    /**
     * Integer division groups months in threes, e.g. month 5 gives (5-1)/3+1 = 2.
     */
    private static int getQuarter(int month) {
        return (month - 1) / 3 + 1;
    }

    /**
     * Each season begins on the 21st of its starting month. For example, 20 June is Spring and 21
     * June is Summer, while 21 December through 20 March falls through to Winter.
     */
    private static String getSeazon(int month, int day) {
        if ((month == 4) || (month == 5) || (month == 3 && day >= 21) || (month == 6 && day <= 20)) {
            return "Spring";
        }
        if ((month == 7) || (month == 8) || (month == 6 && day >= 21) || (month == 9 && day <= 20)) {
            return "Summer";
        }
        if ((month == 10) || (month == 11) || (month == 9 && day >= 21) || (month == 12 && day <= 20)) {
            return "Fall";
        }
        return "Winter";
    }

    /**
     * Records are enriched in place, so the returned list holds the same objects as the input
     * list.
     */
    private static List<ComplexObject> transform(List<ComplexObject> records) {
        List<ComplexObject> transformedComplexObjects = new ArrayList<>();

        for (ComplexObject r : records) {
            transformedComplexObjects.add(transform(r));
        }

        return transformedComplexObjects;
    }

}
