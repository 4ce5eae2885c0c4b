/*
 * Sets up a scratch schema with an org table and a member table that references it, and fuses orgs
 * 1 and 2 through a DBPropagationEngine. It then runs the SQL script the engine produced and
 * checks the rows left in both tables. The engine is built, compiled, given one multiset of
 * fetched duplicates and closed, and only then asked for its script. The finally block drops the
 * schema whatever the outcome.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.DBBinderTest;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two duplicate rows of a table of its own (schema proptest of ddcm_output) fused by the propagation
 * engine: its script keeps one row with the fused values and moves the referencing rows onto it.
 */
public class DBPropagationEngineTest {

    @Test
    public void scriptMergesDuplicatesAndCarriesForeignKeys() throws Exception {
        DBBinder output = DBBinderTest.binder("ddcm_output");
        // DROP IF EXISTS first clears a schema left behind by an earlier run that failed before
        // its cleanup. Org 1 has a NULL city, so the fused city can only come from org 2.
        DBBinderTest.execute(output, List.of("DROP SCHEMA IF EXISTS proptest CASCADE", "CREATE SCHEMA proptest",
                "CREATE TABLE proptest.proptest_org (org_id bigint PRIMARY KEY, name varchar, city varchar)",
                "CREATE TABLE proptest.proptest_member (member_id bigint PRIMARY KEY, org_id bigint REFERENCES proptest.proptest_org, person varchar)",
                "INSERT INTO proptest.proptest_org VALUES (1, 'KU Leuven', NULL), (2, 'K.U.Leuven', 'Leuven'), (3, 'UGent', 'Gent')",
                "INSERT INTO proptest.proptest_member VALUES (1, 1, 'An'), (2, 2, 'Bert'), (3, 3, 'Cis')"));
        try {
            // The queries below name proptest_org and proptest_member without a schema, so they go
            // through this schema-bound binder rather than the bare output one.
            DBBinder binder = DBBinderTest.binder("ddcm_output", "proptest");
            HashMap<String, Fuser> attributeFusers = new HashMap<>();
            attributeFusers.put("org_id", new NaturalOrderedFuser(OrderedFuser.FIRST));
            // LAST in natural String order keeps org 1's name: at the second character '.' sorts
            // before 'U', so the dotted spelling comes first and the other one last.
            attributeFusers.put("name", new NaturalOrderedFuser(OrderedFuser.LAST));
            attributeFusers.put("city", new CoallesceFuser());
            DBPropagationEngine engine = new DBPropagationEngine(new HierarchicalComplexObjectFuser(attributeFusers, null),
                    new UnionFuser<ComplexObject>(), binder, "proptest_org", null);
            engine.compile();
            Multiset<ComplexObject> duplicates = new Multiset<>();
            duplicates.add(new ComplexObjectFetcher("SELECT * FROM proptest_org WHERE org_id = 1", binder).fetch().get(0));
            duplicates.add(new ComplexObjectFetcher("SELECT * FROM proptest_org WHERE org_id = 2", binder).fetch().get(0));
            engine.doFusion(duplicates);
            engine.close();
            ArrayList<String> script = engine.getSqlScript();
            // The delete of org 2 has to come last, because member 2 references it through the
            // foreign key until the script repoints that member to org 1. The third argument
            // prints the whole script when the check fails.
            assertEquals("DELETE FROM \"proptest_org\" WHERE \"org_id\"=2;", script.get(script.size() - 1), script.toString());
            DBBinderTest.execute(binder, script);

            List<ComplexObject> orgs = new ComplexObjectFetcher("SELECT org_id, name, city FROM proptest_org ORDER BY org_id", binder).fetch();
            assertEquals(List.of(1L, "KU Leuven", "Leuven"), List.of(orgs.get(0).get("org_id"), orgs.get(0).get("name"), orgs.get(0).get("city")));
            assertEquals(2, orgs.size());
            List<ComplexObject> members = new ComplexObjectFetcher("SELECT person, org_id FROM proptest_member ORDER BY person", binder).fetch();
            assertEquals(List.of("An", "Bert", "Cis"), members.stream().map(m -> m.get("person")).toList());
            // The member of org 2 moves to the kept org 1, and the member of org 3 stays put. The
            // bigint columns come back as Long values.
            assertEquals(List.of(1L, 1L, 3L), members.stream().map(m -> m.get("org_id")).toList());
        } finally {
            DBBinderTest.execute(output, List.of("DROP SCHEMA proptest CASCADE"));
        }
    }
}
