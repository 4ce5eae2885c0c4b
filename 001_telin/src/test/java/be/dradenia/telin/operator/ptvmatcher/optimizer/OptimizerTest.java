/*
 * Builds a six-row person table before all tests and drops it after them. It then checks that the
 * order, sort, approximate-sort and trunk optimizers find the same couples when they deduplicate
 * the table, look up one record and link the table with itself. The importer and most optimizers
 * are read from XML through one shared unmarshaller, and the importer's binder also runs the table
 * setup and cleanup. A second test checks a link summarizer's count with its two sides swapped.
 */
package be.dradenia.telin.operator.ptvmatcher.optimizer;

import be.dradenia.telin.database.DBBinderTest;
import be.dradenia.telin.database.data.SourceObjectImporter;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.ptvmatcher.util.DefaultLinkSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.LinkSummarizer;
import be.dradenia.telin.operator.ptvmatcher.util.ObjectCouple;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The optimizers that find candidate couples among the records of a database source, on a table of
 * this test in ddcm_output.
 */
public class OptimizerTest {

    static final String TABLE = "test_optimizer_person";
    static final String NS = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema'";
    /**
     * MATCHER uses xsi:type without declaring the prefix, so it is valid only inside a root
     * element that carries NS. Names are matched by words, birth dates by day and cities exactly,
     * with belief on name plus birth date or name plus city.
     */
    static final String MATCHER = "<DecisionModel thresholdTrue='0.5' thresholdFalse='0.5'/><ComplexObjectMatcher><AttributeMatchers>"
            + "<Mapping key='name'><Value xsi:type='StringMatcherII' alpha='0.5' beta='0.5' delta='0.1'/></Mapping>"
            + "<Mapping key='born'><Value xsi:type='DateMatcher'/></Mapping>"
            + "<Mapping key='city'><Value xsi:type='DefaultMatcher'/></Mapping></AttributeMatchers><BelievableSets>"
            + "<Set><Element xsi:type='xs:string'>name</Element><Element xsi:type='xs:string'>born</Element></Set>"
            + "<Set><Element xsi:type='xs:string'>name</Element><Element xsi:type='xs:string'>city</Element></Set>"
            + "</BelievableSets></ComplexObjectMatcher>";

    /**
     * Both are set in createTable and then used by the test and by dropTable.
     */
    static Unmarshaller unmarshaller;
    static SourceObjectImporter importer;

    @BeforeAll
    static void createTable() throws Exception {
        unmarshaller = JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller();
        importer = (SourceObjectImporter) unmarshaller.unmarshal(new StringReader("<SourceObjectImporter><Query><Select>id, name, city, born</Select>"
                + "<From>" + TABLE + "</From></Query>" + DBBinderTest.binderXml("ddcm_output", "public") + "</SourceObjectImporter>"));
        // BIGSERIAL numbers the rows 1 to 6 in insert order. Rows 1 and 2 are one name with its
        // words swapped, rows 3 and 4 are identical, and rows 5 and 6 match nothing, with row 6
        // having no city.
        DBBinderTest.execute(importer.getBinder(), List.of("DROP TABLE IF EXISTS " + TABLE,
                "CREATE TABLE " + TABLE + " (id BIGSERIAL PRIMARY KEY, name TEXT, city TEXT, born DATE)",
                "INSERT INTO " + TABLE + " (name, city, born) VALUES ('Jan Peeters', 'Gent', '1980-01-02'), "
                    + "('Peeters Jan', 'Gent', '1980-01-02'), ('Marie Claes', 'Brugge', '1975-05-06'), ('Marie Claes', 'Brugge', '1975-05-06'), "
                    + "('Piet Janssens', 'Leuven', '1990-03-04'), ('An Wouters', NULL, '1985-07-08')"));
    }

    @AfterAll
    static void dropTable() throws Exception {
        DBBinderTest.execute(importer.getBinder(), List.of("DROP TABLE IF EXISTS " + TABLE));
    }

    /** The couples as "first-second" ids, in order. */
    static Set<String> ids(List<ObjectCouple<ComplexObject>> couples) {
        // A TreeSet sorts the strings and drops repeated couples. A side without an id, such as
        // the lookup record, prints as null.
        Set<String> ids = new TreeSet<>();
        for (ObjectCouple<ComplexObject> couple : couples)
            ids.add(couple.getFirst().get("id") + "-" + couple.getSecond().get("id"));
        return ids;
    }

    /** Job: optimizers and an importer read from XML find the duplicate records of the table, and each finds the same couples. */
    @Test
    public void everyOptimizerFindsTheSameCouples() throws Exception {
        Optimizer sort = (Optimizer) unmarshaller.unmarshal(new StringReader("<SortOptimizer primaryKey='id'" + NS + ">" + MATCHER + "</SortOptimizer>"));
        ApproxSortOptimizer approx = (ApproxSortOptimizer) unmarshaller.unmarshal(new StringReader(
                "<ApproxSortOptimizer primaryKey='id' reductionFactor='1'" + NS + ">" + MATCHER + "</ApproxSortOptimizer>"));
        OrderOptimizer order = (OrderOptimizer) unmarshaller.unmarshal(new StringReader("<OrderOptimizer" + NS + ">" + MATCHER + "</OrderOptimizer>"));
        // Trunk optimizers are built in code from the approximate sort optimizer's decision model
        // and matcher, here with trunks of three rows.
        ApproxTrunkSortOptimizer trunk = new ApproxTrunkSortOptimizer(approx.getDecisionModel(), approx.getMatcher(), "id", 3);
        trunk.setReductionFactor(1);
        // Trunks of 2 rows: the two rows of one born, city or name value fill a whole trunk.
        ApproxTrunkSortOptimizer fullTrunk = new ApproxTrunkSortOptimizer(approx.getDecisionModel(), approx.getMatcher(), "id", 2);
        fullTrunk.setReductionFactor(1);
        // The lookup record swaps the name words of rows 3 and 4 and has no id, so both expected
        // couples end in null.
        ComplexObject lookup = new ComplexObject();
        lookup.put("name", "Claes Marie");
        lookup.put("city", "Brugge");
        lookup.put("born", new GregorianCalendar(1975, Calendar.MAY, 6));
        for (Optimizer optimizer : new Optimizer[] {order, sort, approx, trunk, fullTrunk}) {
            String name = optimizer.getClass().getSimpleName();
            assertEquals(Set.of("1-2", "3-4"), ids(optimizer.deduplicate(importer)), name);
            assertEquals(Set.of("3-null", "4-null"), ids(optimizer.lookup(importer, lookup)), name);
            // Linking the table with itself couples each row with itself and each duplicate pair
            // in both directions, ten couples in all.
            assertEquals(Set.of("1-1", "1-2", "2-1", "2-2", "3-3", "3-4", "4-3", "4-4", "5-5", "6-6"), ids(optimizer.link(importer, importer)), name);
        }
    }

    /** The pairs with nulls are counted by all values of both sides, so the side does not matter. */
    @Test
    public void linkSummaryIsTheSameEitherWayRound() {
        List<String> left = Arrays.asList("a", "a", "a", null);
        List<String> right = Arrays.asList("b", null);
        // The two lists are analysed once in each order, each time by a fresh summarizer. The raw
        // List arrays leave the element type unchecked.
        for (List<String>[] sides : List.of(new List[] {left, right}, new List[] {right, left})) {
            DefaultLinkSummarizer<String> summarizer = new DefaultLinkSummarizer<>();
            summarizer.analyze(sides[0], sides[1]);
            assertEquals(4L, summarizer.getProperty(LinkSummarizer.CALCULATIONS_WHEN_EQUAL_WITH_NULLS));
        }
    }
}
