/*
 * Builds a six-row city table in schema audittest, runs seven constraints on it through one
 * ConstraintCompiler and checks each result; a second test shows that a constraint compiled
 * without a reachable database keeps a null result.
 */
package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.DBBinderTest;
import be.dradenia.telin.database.DBConnectionInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Constraints on a table of its own (schema audittest of ddcm_output), compiled into a report.
 */
public class AuditTest {

    /**
     * Sets the table and column and returns the constraint as its own type, so setters such as
     * setNumberOfValues stay in reach.
     */
    private static <T extends Constraint<?>> T on(T constraint, String attribute) {
        constraint.setSignatureName("audittest_city");
        constraint.setAttributeName(attribute);
        return constraint;
    }

    @Test
    public void compilerChecksConstraintsOfReport() throws Exception {
        DBBinderTest.execute(DBBinderTest.binder("ddcm_output"), List.of("DROP SCHEMA IF EXISTS audittest CASCADE", "CREATE SCHEMA audittest",
                "CREATE TABLE audittest.audittest_city (id integer, name varchar, zip integer, province varchar)",
                "INSERT INTO audittest.audittest_city VALUES (1, 'Gent', 9000, 'OVL'), (2, 'Gent', 9000, 'OVL'), (3, 'Brugge', 8000, 'WVL'),"
                + " (4, 'Brugge', 8200, 'WVL'), (5, 'Aalst', 9300, NULL), (6, 'Aalst', 9320, 'OVL')"));
        try {
            ValueCountConstraint threeNames = on(new ValueCountConstraint(), "name");
            threeNames.setNumberOfValues(3);
            CheckConstraint east = on(new CheckConstraint("zip >= 9000"), null);
            List<Constraint> constraints = List.of(on(new UniqueConstraint(), "id"), on(new UniqueConstraint(), "name"),
                    on(new FunctionalDependencyConstraint("province"), "name"), on(new FunctionalDependencyConstraint("zip"), "name"),
                    on(new NullConstraint(), "province"), east, threeNames);
            DBConnectionInfo info = DBBinderTest.binder("ddcm_output", "audittest").getConnectionInfo();
            ConstraintReport report = new ConstraintReport(null, constraints);
            ConstraintCompiler compiler = new ConstraintCompiler(info);
            report.compile(compiler);
            compiler.close();
            // Worked from the rows: ids are distinct (true); Gent, Brugge and Aalst repeat
            // (false); name with province gives true despite Aalst's NULL and OVL; Brugge's 8000
            // and 8200 make name with zip false; one NULL province in six gives 1/6; four zips
            // reach 9000, giving 4/6; three distinct names give true.
            assertEquals(List.of(true, false, true, false, 1.0 / 6, 4.0 / 6, true),
                    constraints.stream().map(Constraint::getCheckResult).toList());
        } finally {
            DBBinderTest.execute(DBBinderTest.binder("ddcm_output"), List.of("DROP SCHEMA audittest CASCADE"));
        }
    }

    @Test
    public void booleanConstraintWithoutConnectionKeepsNoResult() throws Exception {
        // The binder names a database that the test never creates.
        DBConnectionInfo info = DBBinderTest.binder("audittest_missing_database").getConnectionInfo();
        UniqueConstraint unique = on(new UniqueConstraint(), "id");
        unique.compile(new ConstraintCompiler(info));
        assertNull(unique.getCheckResult());
    }
}
