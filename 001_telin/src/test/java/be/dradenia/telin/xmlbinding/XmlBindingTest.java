/*
 * Writes each job's settings to XML with a context built from the be.dradenia.telin package, reads
 * them back and marshals them again. roundTrip requires the same class and identical XML both
 * times and returns the read copy, so the getter checks that follow test the unmarshalled object.
 * Clusters and equivalence classes that hold an empty set must survive the trip. The last test
 * runs IndexUpdate.main, which rewrites jaxb.index, compares its lines with the checked-in ones as
 * a set, and writes the original bytes back in a finally block.
 */
package be.dradenia.telin.xmlbinding;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.DBBinderTest;
import be.dradenia.telin.database.data.ComplexObjectLookupUpdater;
import be.dradenia.telin.database.data.TruncatedComplexObjectFetcher;
import be.dradenia.telin.database.schema.RecycleBinFilter;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.diagram.ModelGenerator;
import be.dradenia.telin.database.schema.diagram.SchemaLineDiagram;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.EquivalenceRelation;
import be.dradenia.telin.datastructure.Sink;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.CoallesceFuser;
import be.dradenia.telin.operator.fuser.DBPropagationEngine;
import be.dradenia.telin.operator.fuser.HierarchicalComplexObjectFuser;
import be.dradenia.telin.operator.fuser.MajorityFuser;
import be.dradenia.telin.operator.fuser.NaturalOrderedFuser;
import be.dradenia.telin.operator.fuser.OrderedFuser;
import be.dradenia.telin.operator.fuser.UnionFuser;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The be.dradenia.telin JAXB context: the settings of the database jobs (binder, schematizer, fetcher,
 * diagram, propagation engine) marshal and read back to the same XML, and IndexUpdate rebuilds the index
 * that is checked in (run from 001_telin, as surefire does).
 */
public class XmlBindingTest {

    /**
     * A relative path, so it resolves only when the tests run from 001_telin.
     */
    private static final Path INDEX = Paths.get("src/main/resources/be/dradenia/telin/jaxb.index");

    /** Marshals the settings, reads them back and checks that they marshal to the same XML again. */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T settings) throws Exception {
        JAXBContext context = JAXBContext.newInstance("be.dradenia.telin");
        StringWriter first = new StringWriter();
        context.createMarshaller().marshal(settings, first);
        // Unmarshalling the first output, rather than reusing the object itself, shows that the
        // XML alone carries the settings.
        Object read = context.createUnmarshaller().unmarshal(new StringReader(first.toString()));
        // assertSame on the classes fails if a subclass or a parent type comes back.
        assertSame(settings.getClass(), read.getClass());
        StringWriter second = new StringWriter();
        context.createMarshaller().marshal(read, second);
        // Comparing the two marshalled strings catches a field that is written but not read back,
        // since the second output would lack it.
        assertEquals(first.toString(), second.toString());
        return (T) read;
    }

    @Test
    public void settingsOfTheDatabaseJobsRoundTrip() throws Exception {
        // The binder is round-tripped first and then nested in the fetcher and the engine below.
        DBBinder binder = roundTrip(DBBinderTest.binder("ddcm_output"));
        assertEquals("jdbc:postgresql://127.0.0.1:5432/ddcm_output", binder.getConnectionInfo().toString());
        assertEquals("PostGreSQL", binder.getConnectionInfo().getVendor());

        Schematizer schematizer = new Schematizer();
        schematizer.addFilter(new RecycleBinFilter());
        schematizer.setFindMissingReferences(true);
        // The filter list and the flag must both be written to XML and restored.
        schematizer = roundTrip(schematizer);
        assertTrue(schematizer.isFindMissingReferences());
        assertInstanceOf(RecycleBinFilter.class, schematizer.getListOfFilters().get(0));

        Query query = new Query();
        query.setSelect("name, websource");
        query.setFrom("configuration.org_unit o inner join configuration.org_unit_websources w on (o.name = w.org_unit_name)");
        query.setWhere("name > 'a'");
        // 10 is the maximum number of objects and name is the truncation attribute, as the getters
        // below confirm.
        TruncatedComplexObjectFetcher fetcher = roundTrip(new TruncatedComplexObjectFetcher(10, "name", query, binder));
        assertEquals(10, fetcher.getMaxNumberOfObjects());
        assertEquals("name", fetcher.getTruncationAttribute());
        assertEquals(query.toString(), fetcher.getQuery().toString());
        // The nested binder is compared through its connection string.
        assertEquals(binder.getConnectionInfo().toString(), fetcher.getBinder().getConnectionInfo().toString());

        ModelGenerator generator = new ModelGenerator();
        generator.setLooseBlocksOnLine(4);
        generator.setIsWarehouseSchema(true);
        generator = roundTrip(generator);
        assertEquals(4, generator.getLooseBlocksOnLine());
        assertTrue(generator.isIsWarehouseSchema());
        SchemaLineDiagram diagram = new SchemaLineDiagram();
        diagram.setGrayScale(true);
        diagram.setSignaturePrefix("dim_");
        diagram = roundTrip(diagram);
        assertTrue(diagram.isGrayScale());
        assertEquals("dim_", diagram.getSignaturePrefix());

        HashMap<String, Fuser> attributeFusers = new HashMap<>();
        attributeFusers.put("name", new NaturalOrderedFuser(OrderedFuser.LAST));
        attributeFusers.put("city", new CoallesceFuser());
        // The engine nests a per-attribute fuser map, a UnionFuser as second level and a
        // MajorityFuser for conflicts; each must come back with its concrete type.
        DBPropagationEngine engine = new DBPropagationEngine(new HierarchicalComplexObjectFuser(attributeFusers, new ArrayList<>()),
                new UnionFuser<ComplexObject>(), binder, "org_unit", new MajorityFuser<ComplexObject>());
        engine.setResolutionMode(DBPropagationEngine.RESOLUTION_BY_MERGE);
        engine = roundTrip(engine);
        assertEquals("org_unit", engine.getTableName());
        assertEquals(DBPropagationEngine.RESOLUTION_BY_MERGE, engine.getResolutionMode());
        assertInstanceOf(UnionFuser.class, engine.getSecondLevelFuser());
        assertInstanceOf(MajorityFuser.class, engine.getConflictResolver());
        // The per-attribute map must keep both keys and each fuser's type and mode.
        Map<String, Fuser> fusers = ((HierarchicalComplexObjectFuser) engine.getFirstLevelFuser()).getAttributeFusers();
        assertEquals(OrderedFuser.LAST, ((NaturalOrderedFuser) fusers.get("name")).getFuseMode());
        assertInstanceOf(CoallesceFuser.class, fusers.get("city"));
        // Keeps what follows the last slash of the connection string, which is the database name.
        assertEquals("ddcm_output", engine.getBinder().getConnectionInfo().toString().replaceAll(".*/", ""));
        // A loader listed in the index is read back before it has a binder or a signature.
        roundTrip(new ComplexObjectLookupUpdater());
    }

    /** Clusters and equivalence classes that include an empty set are written to XML and read back. */
    @Test
    public void listsHoldingAnEmptySetRoundTrip() throws Exception {
        ComplexObject record = new ComplexObject();
        record.put("name", "Jan Peeters");
        Sink<ComplexObject> sink = new Sink<>();
        // One cluster holds a record and the next one is empty.
        sink.add(new HashSet<>(List.of(record)));
        sink.add(new HashSet<>());
        sink = roundTrip(sink);
        // Sizes 1 and 0 in that order: the empty cluster is kept, and so is the order of the
        // clusters.
        assertEquals(List.of(1, 0), List.of(sink.getListOfClusters().get(0).size(), sink.getListOfClusters().get(1).size()));

        EquivalenceRelation<String> cities = new EquivalenceRelation<>();
        cities.addClass(new HashSet<>(List.of("Gent", "Ghent")));
        // An empty class next to a non-empty one must also survive.
        cities.addClass(new HashSet<>());
        assertEquals(cities.getListOfClasses(), roundTrip(cities).getListOfClasses());
    }

    @Test
    public void indexUpdateRebuildsTheIndex() throws Exception {
        // The checked-in bytes are kept so the finally block can restore them whatever IndexUpdate
        // writes.
        byte[] checkedIn = Files.readAllBytes(INDEX);
        try {
            IndexUpdate.main(new String[0]);
            // Compared as sets of lines, so the order in which IndexUpdate writes the class names
            // does not matter.
            assertEquals(new HashSet<>(List.of(new String(checkedIn, "UTF-8").split("\n"))), new HashSet<>(Files.readAllLines(INDEX)));
        } finally {
            Files.write(INDEX, checkedIn);
        }
    }
}
