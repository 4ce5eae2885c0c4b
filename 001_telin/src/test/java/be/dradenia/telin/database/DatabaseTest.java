/*
 * Exercises the database layer against a live PostgreSQL database, ddcm_output, on three small
 * tables created before all tests and dropped after them. The tests share these tables, so each
 * test that writes source rows deletes or restores them at its end, keeping the counts and values
 * the other tests assert. Schema binders point at one schema so that tables can be named without
 * it, while the setup statements go through the public-schema binder and qualify every table.
 */
package be.dradenia.telin.database;

import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.data.ComplexObjectInserter;
import be.dradenia.telin.database.data.ComplexObjectLookupUpdater;
import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.schema.DBCreator;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.DMLGenerator;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.database.sql.conditions.SQLCondition;
import be.dradenia.telin.database.sql.conditions.SQLConditionConjunction;
import be.dradenia.telin.database.sql.conditions.UnarySQLCondition;
import be.dradenia.telin.datastructure.ComplexObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The database jobs on tables of their own, in schemas dbtest_src and dbtest_copy of ddcm_output: reading a
 * schema, rebuilding it from DDL, SELECTs with conditions, fetchers, inserts and lookup updates, and the
 * database manager.
 */
public class DatabaseTest {

    private static final String SOURCE = "dbtest_src";
    private static final String COPY = "dbtest_copy";

    /**
     * Runs the statements in order on one connection to the public schema, so each statement names
     * its schema itself.
     */
    private static void execute(String... statements) throws Exception {
        DBBinderTest.execute(DBBinderTest.binder("ddcm_output"), List.of(statements));
    }

    /**
     * Binder for one schema of ddcm_output; the fetchers, inserters and updaters below name tables
     * without a schema and rely on it.
     */
    static DBBinder schemaBinder(String schemaName) throws Exception {
        return DBBinderTest.binder("ddcm_output", schemaName);
    }

    /**
     * The bigserial keys of fresh tables start at 1, so Gent, Brugge and Nowhere get city ids 1, 2
     * and 3, An lives in Gent and Bert in Brugge; Nowhere's NULL zip serves the IS NULL condition
     * below.
     */
    @BeforeAll
    public static void createTables() throws Exception {
        // Dropping first clears schemas left by a run that stopped before its AfterAll, which
        // would otherwise make CREATE SCHEMA fail.
        dropSchemas();
        // dbtest_visit.person_id has no declared foreign key: only the guess finds it.
        execute("CREATE SCHEMA " + SOURCE, "CREATE SCHEMA " + COPY,
                "CREATE TABLE " + SOURCE + ".dbtest_city (city_id bigserial PRIMARY KEY, name varchar NOT NULL, zip integer)",
                "CREATE TABLE " + SOURCE + ".dbtest_person (person_id bigserial PRIMARY KEY, name varchar, city_id bigint REFERENCES " + SOURCE + ".dbtest_city ON DELETE CASCADE)",
                "CREATE TABLE " + SOURCE + ".dbtest_visit (visit_id bigserial PRIMARY KEY, person_id bigint)",
                "INSERT INTO " + SOURCE + ".dbtest_city (name, zip) VALUES ('Gent', 9000), ('Brugge', 8000), ('Nowhere', NULL)",
                "INSERT INTO " + SOURCE + ".dbtest_person (name, city_id) VALUES ('An', 1), ('Bert', 2)");
    }

    @AfterAll
    public static void dropSchemas() throws Exception {
        execute("DROP SCHEMA IF EXISTS " + SOURCE + " CASCADE", "DROP SCHEMA IF EXISTS " + COPY + " CASCADE");
    }

    /**
     * Renders each reference as its key columns, the referenced table and its columns, with ? when
     * the reference is not observed, e.g. [city_id]->dbtest_city[city_id]; the TreeSet makes the
     * comparison ignore the order of the reference list.
     */
    private static Set<String> referenced(Signature signature) {
        Set<String> names = new TreeSet<>();
        for (Reference reference : signature.getReferences()) {
            names.add(reference.keySet() + "->" + reference.getReferenced().getName() + reference.values() + (reference.isObserved() ? "" : "?"));
        }
        return names;
    }

    @Test
    public void schematizerReadsSchemaAndDDLRebuildsIt() throws Exception {
        Schematizer schematizer = new Schematizer();
        // Turns on the search for references that no foreign key declares, which the dbtest_visit
        // check relies on.
        schematizer.setFindMissingReferences(true);
        Schema schema = schematizer.schematize(schemaBinder(SOURCE).getConnectionInfo());
        assertEquals(Set.of("dbtest_city", "dbtest_person", "dbtest_visit"), schema.keySet());
        Signature person = schema.get("dbtest_person");
        assertEquals(Set.of("person_id"), person.getPrimaryKey());
        assertEquals(Set.of("[city_id]->dbtest_city[city_id]"), referenced(person));
        assertEquals("CASCADE", person.getReferences().get(0).getOnDelete());
        // The trailing ? marks the guessed reference: isObserved is false for it.
        assertEquals(Set.of("[person_id]->dbtest_person[person_id]?"), referenced(schema.get("dbtest_visit")));
        // Three rows, Gent, Brugge and Nowhere; the insert test removes its own rows so this count
        // holds in any test order.
        assertEquals(3, schema.get("dbtest_city").getRowCount());
        assertEquals(false, schema.get("dbtest_city").getAttributeProperty("name", "is_nullable"));

        // The DDL for the empty copy schema rebuilds the tables, keys and references, the guessed one included.
        DBBinderTest.execute(schemaBinder(COPY), DBCreator.createDatabase(schemaBinder(COPY), schema, false));
        // A plain Schematizer suffices here because in the copy the guessed reference has become a
        // declared foreign key.
        Schema copy = new Schematizer().schematize(schemaBinder(COPY).getConnectionInfo());
        assertEquals(schema.keySet(), copy.keySet());
        for (String table : schema.keySet()) {
            assertEquals(schema.get(table).keySet(), copy.get(table).keySet(), table);
            assertEquals(schema.get(table).getPrimaryKey(), copy.get(table).getPrimaryKey(), table);
            // The ? is stripped from the source side only: the copy observes the reference it was
            // given, so its string carries no marker.
            assertEquals(referenced(schema.get(table)).toString().replace("?", ""), referenced(copy.get(table)).toString(), table);
        }
        assertEquals(false, copy.get("dbtest_city").getAttributeProperty("name", "is_nullable"));
        // A second run over the existing copy adds nothing.
        assertEquals(List.of(), DBCreator.createDatabase(schemaBinder(COPY), schema, false));
    }

    @Test
    public void conditionsSelectAndFetchersRead() throws Exception {
        DBBinder binder = schemaBinder(SOURCE);
        DMLGenerator generator = new DMLGenerator();
        generator.setVendor("PostGreSQL");
        // (zip >= 8500 AND name != 'x') OR (zip IS NULL)
        List<SQLConditionConjunction> where = List.of(
                new SQLConditionConjunction(List.of(new UnarySQLCondition("zip", SQLCondition.LARGER_THEN_OR_EQUALS, 8500),
                        new UnarySQLCondition("name", SQLCondition.NOT_EQUALS, "x"))),
                new SQLConditionConjunction(List.of(new UnarySQLCondition("zip", SQLCondition.EQUALS, null))));
        // With the three cities, Gent (9000, not 'x') meets the first conjunction, Brugge (8000)
        // meets neither, and Nowhere meets the second because its zip is NULL; an EQUALS condition
        // with a null value renders as IS NULL.
        String sql = generator.generateSelectFromWhereCode(Set.of("name"), "dbtest_city", where);
        assertEquals("SELECT \"name\" FROM \"dbtest_city\" WHERE (\"zip\" >= 8500 AND \"name\" != 'x' ) OR (\"zip\" IS NULL )  ", sql);
        Set<Object> names = new TreeSet<>();
        for (ComplexObject city : new ComplexObjectFetcher(sql, binder).fetch()) {
            names.add(city.get("name"));
        }
        assertEquals(Set.of("Gent", "Nowhere"), names);

        // Of the zips 9000, 8000 and NULL only Brugge's 8000 lies between 7000 and 8500; with a
        // null column set the row still carries name.
        ArrayList<ComplexObject> range = new ComplexObjectFetcher(generator.generateSelectFromWhereInRangeCode(null, "dbtest_city", "zip", 7000, 8500), binder).fetch();
        assertEquals(1, range.size());
        assertEquals("Brugge", range.get(0).get("name"));
        // The IN list matches Gent and Brugge; the TreeSet removes any dependence on row order.
        assertEquals(Set.of("Brugge", "Gent"), new TreeSet<>(List.of(new ComplexObjectFetcher(generator.generateSelectFromWhereInCode(Set.of("name"), "dbtest_city", "name", Set.of("Gent", "Brugge")), binder).fetch().stream().map(o -> o.get("name")).toArray())));

        Query query = new Query();
        query.setSelect("p.name, c.zip");
        query.setFrom("dbtest_person p JOIN dbtest_city c ON (p.city_id = c.city_id)");
        // Ordering by p.name puts An before Bert, so the first row is An with Gent's zip.
        query.setOrder("p.name");
        QueryComplexObjectFetcher fetcher = new QueryComplexObjectFetcher(query, binder);
        ArrayList<ComplexObject> people = fetcher.fetch();
        assertEquals(2, people.size());
        assertEquals("An", people.get(0).get("name"));
        // The fetched zip must be an Integer to equal the boxed 9000; a Long would not.
        assertEquals(9000, people.get(0).get("zip"));
        assertEquals("class java.lang.Integer", fetcher.getSignature().getAttributeProperty("zip", "datatype"));
    }

    @Test
    public void inserterAndLookupUpdaterWriteRecords() throws Exception {
        DBBinder binder = schemaBinder(SOURCE);
        Signature city = new Schematizer().schematize(binder.getConnectionInfo()).get("dbtest_city");
        ComplexObjectInserter inserter = new ComplexObjectInserter(binder, city);
        ComplexObject leuven = new ComplexObject();
        leuven.put("name", "Leuven");
        leuven.put("zip", 3000);
        // load returns the generated key of the new row, checked again when the rows are read
        // back.
        Comparable leuvenKey = inserter.load(leuven);
        assertNotNull(leuvenKey);
        inserter.close();

        // Rows are looked up by name: a name already in the table updates that row and returns its
        // key, a new one inserts a row.
        ComplexObjectLookupUpdater updater = new ComplexObjectLookupUpdater(binder, city, new ArrayList<>(List.of("name")));
        ComplexObject gent = new ComplexObject();
        gent.put("name", "Gent");
        gent.put("zip", 9050);
        // Gent is city 1, so its key comes back as the Long 1 and its zip becomes 9050.
        assertEquals(1L, updater.load(gent));
        ComplexObject aalst = new ComplexObject();
        aalst.put("name", "Aalst");
        aalst.put("zip", 9300);
        Comparable aalstKey = updater.load(aalst);
        // Loading Aalst again with a changed zip finds the row inserted just before and updates it
        // instead of adding another.
        aalst.put("zip", 9320);
        assertEquals(aalstKey, updater.load(aalst));
        updater.close();

        // Ordered by name the rows are Aalst, Gent, Leuven, matching the three expected lists
        // position for position.
        ArrayList<ComplexObject> rows = new ComplexObjectFetcher("SELECT city_id, name, zip FROM dbtest_city WHERE name IN ('Gent', 'Leuven', 'Aalst') ORDER BY name", binder).fetch();
        assertEquals(List.of("Aalst", "Gent", "Leuven"), rows.stream().map(o -> o.get("name")).toList());
        assertEquals(List.of(9320, 9050, 3000), rows.stream().map(o -> o.get("zip")).toList());
        assertEquals(List.of(aalstKey, 1L, leuvenKey), rows.stream().map(o -> o.get("city_id")).toList());
        // Restores the table to its setup state; the join test expects An's zip 9000 and the
        // schematizer test three cities.
        execute("DELETE FROM " + SOURCE + ".dbtest_city WHERE name IN ('Leuven', 'Aalst')", "UPDATE " + SOURCE + ".dbtest_city SET zip = 9000 WHERE name = 'Gent'");
    }

    @Test
    public void databaseManagerRegistersInsertsAndFetches(@TempDir Path folder) throws Exception {
        File binderFile = folder.resolve("db-binder-dbtest.xml").toFile();
        Files.writeString(binderFile.toPath(), DBBinderTest.binderXml("ddcm_output", SOURCE));
        DatabaseProxy proxy = DatabaseManager.sharedInstance().registerDatabase(4711, binderFile);
        // The shared manager hands back the proxy registered under 4711, and null for an id nobody
        // registered.
        assertSame(proxy, DatabaseManager.sharedInstance().getDatabase(4711));
        assertNull(DatabaseManager.sharedInstance().getDatabase(4712));
        Signature person = proxy.getSchema().get("dbtest_person");
        assertNotNull(person);

        DBBinder binder = schemaBinder(SOURCE);
        binder.setCached(true);
        SignatureManager manager = new SignatureManager(person, binder);
        ComplexObject cis = new ComplexObject();
        cis.put("name", "Cis");
        // City 2 is Brugge, so the foreign key on city_id is met.
        cis.put("city_id", 2L);
        try {
            Comparable key = manager.insertValues(cis);
            ArrayList<ComplexObject> found = manager.getObjects("SELECT name, city_id FROM dbtest_person WHERE person_id = " + key);
            assertEquals(1, found.size());
            assertEquals("Cis", found.get(0).get("name"));
        } finally {
            // Deleting Cis in finally keeps dbtest_person at its two setup rows even when an
            // assertion fails.
            execute("DELETE FROM " + SOURCE + ".dbtest_person WHERE name = 'Cis'");
        }
    }
}
