/*
 * Checks two parameter generators by draining them, then checks that GeneratorTest.main reports as
 * many objects as the join of configuration.org_unit with its websources holds. The second test
 * seeds units and sources, counts the join rows, captures System.out while main runs and compares
 * the printed total with that count, then deletes the seeded units.
 */
package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.DBBinderTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The form parameter generators: an integer range, letter prefixes, and GeneratorTest's run of a
 * binded generator over configuration.org_unit in batches (binder file in 001_telin).
 */
public class ParameterGeneratorTest {

    @Test
    public void integerAndStringGeneratorsYieldTheirRanges() {
        // Stepping by 3 from 0 gives 0, 3, 6, 9; the next step, 12, lies past 10, so exactly four
        // values are expected.
        IntegerParameterGenerator integers = new IntegerParameterGenerator(0, 10, 3);
        List<Integer> values = new ArrayList<>();
        while (integers.hasNext()) {
            values.add(integers.next());
        }
        assertEquals(List.of(0, 3, 6, 9), values);
        // After reset the generator must start again from its first value.
        integers.reset();
        assertEquals(0, integers.next());

        // With true, the test expects one prefix per letter, A to Z, each followed by "*".
        StringParameterGenerator strings = new StringParameterGenerator(true);
        List<String> prefixes = new ArrayList<>();
        while (strings.hasNext()) {
            prefixes.add(strings.next());
        }
        assertEquals(26, prefixes.size());
        assertEquals("A*", prefixes.get(0));
        assertEquals("Z*", prefixes.get(25));
    }

    @Test
    public void generatorTestCountsEveryBatch() throws Exception {
        try (Connection connection = DBBinderTest.binder("ddcm_configuration").getConnection("UTF8")) {
            PreparedStatement unit = connection.prepareStatement("INSERT INTO configuration.org_unit (name) VALUES (?)");
            PreparedStatement source = connection.prepareStatement("INSERT INTO configuration.org_unit_websources (org_unit_name, websource) VALUES (?, ?)");
            // Twelve units named pgt-unit-00 to pgt-unit-11 (two digits from %02d keep them in
            // name order), each with one loopback source numbered like the unit.
            for (int i = 0; i < 12; i++) {
                String name = String.format("pgt-unit-%02d", i);
                unit.setString(1, name);
                unit.executeUpdate();
                source.setString(1, name);
                source.setString(2, "http://127.0.0.1/" + i);
                source.executeUpdate();
            }
            // A second source for unit 08 puts two equal names across the first batch's end.
            source.setString(1, "pgt-unit-08");
            source.setString(2, "http://127.0.0.1/8b");
            source.executeUpdate();
            try {
                // The expected total is read from the database rather than fixed at 13 (12 seeded
                // sources plus the extra one), so rows already in the tables do not break the
                // test.
                ResultSet count = connection.createStatement().executeQuery(
                        "SELECT COUNT(*) FROM configuration.org_unit o INNER JOIN configuration.org_unit_websources w ON (o.name = w.org_unit_name)");
                count.next();
                PrintStream out = System.out;
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                // Autoflush on the UTF-8 stream keeps every line main prints in the buffer read
                // below.
                System.setOut(new PrintStream(printed, true, "UTF-8"));
                try {
                    GeneratorTest.main(new String[0]);
                } finally {
                    // Restored in finally so later output reaches the console even if main throws.
                    System.setOut(out);
                }
                String text = printed.toString("UTF-8");
                assertTrue(text.contains("websource: "), text);
                assertTrue(text.contains("Generator provided " + count.getLong(1) + " objects."), text);
            } finally {
                // In finally so the seeded units are removed even when an assertion fails; the
                // LIKE pattern matches every seeded name.
                PreparedStatement delete = connection.prepareStatement("DELETE FROM configuration.org_unit WHERE name LIKE ?");
                delete.setString(1, "pgt-unit-%");
                delete.executeUpdate();
            }
        }
    }
}
