/*
 * Compares values into Ptv beliefs with the numeric, date, exact, equivalence, word, set,
 * string-edit and record matchers, mostly against hand-checked expected values. The record and
 * string matchers are also read from XML through JAXB. roundTrip marshals a configured matcher and
 * reads it back, which checks that its settings survive. The record test calls prepareOrder after
 * its sub-matchers are set and before it compares anything.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Ptv;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The matchers that compare values, strings, sets and records into possibilistic truth values.
 */
public class PtvMatcherTest {

    /**
     * Declares the xsi and xs prefixes that the xsi:type attributes, with their xs:string and
     * xs:int types, rely on in the test XML.
     */
    static final String NS = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /**
     * Builds a new JAXB context on the be.dradenia.telin package at each call and returns whatever
     * object the root element maps to. Callers cast the result.
     */
    static Object unmarshal(String xml) throws Exception {
        return JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(xml));
    }

    /** Marshals an object and reads it back through the package's context. */
    static Object roundTrip(Object object) throws Exception {
        StringWriter xml = new StringWriter();
        JAXBContext.newInstance("be.dradenia.telin").createMarshaller().marshal(object, xml);
        return unmarshal(xml.toString());
    }

    static void assertPtv(float possibilityTrue, float possibilityFalse, Ptv ptv) {
        assertEquals(possibilityTrue, ptv.getPossibilityTrue(), 1e-5, ptv.toString());
        assertEquals(possibilityFalse, ptv.getPossibilityFalse(), 1e-5, ptv.toString());
    }

    /**
     * Each person is born on 2 January 1980 (Calendar months count from zero). Only the hour
     * varies, and the date matcher ignores it.
     */
    static ComplexObject person(String name, String city, int hour) {
        ComplexObject person = new ComplexObject();
        person.put("name", name);
        person.put("city", city);
        person.put("born", new GregorianCalendar(1980, Calendar.JANUARY, 2, hour, 0));
        return person;
    }

    /** Job: a record matcher read from its XML settings matches two records into a Ptv. */
    @Test
    public void recordMatcherFromXmlMatchesRecords() throws Exception {
        ComplexObjectMatcher matcher = (ComplexObjectMatcher) unmarshal("<ComplexObjectMatcher" + NS + "><AttributeMatchers>"
                + "<Mapping key='name'><Value xsi:type='StringMatcherII' alpha='0.5' beta='0.5' delta='0.1'/></Mapping>"
                + "<Mapping key='born'><Value xsi:type='DateMatcher'/></Mapping>"
                + "<Mapping key='city'><Value xsi:type='DefaultMatcher'/></Mapping></AttributeMatchers><BelievableSets>"
                + "<Set><Element xsi:type='xs:string'>name</Element><Element xsi:type='xs:string'>born</Element></Set>"
                + "<Set><Element xsi:type='xs:string'>name</Element><Element xsi:type='xs:string'>city</Element></Set>"
                + "</BelievableSets><DecisionModel thresholdTrue='0.5' thresholdFalse='0.5'/></ComplexObjectMatcher>");
        matcher.prepareOrder();
        ComplexObject jan = person("Jan Peeters", "Gent", 10);
        // Name words in swapped order and a birth time differing only by hour give TRUE, even
        // though one side has no city.
        assertEquals(Ptv.TRUE, matcher.compare(jan, person("Peeters Jan", null, 18)));
        // The same city and birth date do not help when the names differ, so the result is FALSE.
        assertEquals(Ptv.FALSE, matcher.compare(jan, person("Piet Janssens", "Gent", 10)));

        // A prepared matcher written to XML and read back keeps its believable sets and its verdicts.
        ComplexObjectMatcher copy = (ComplexObjectMatcher) roundTrip(matcher);
        assertEquals(matcher.getBelievableSets(), copy.getBelievableSets());
        assertEquals(Ptv.TRUE, copy.compare(jan, person("Peeters Jan", null, 18)));
        ComplexObject namesake = person("Jan Peeters", "Brugge", 10);
        namesake.put("born", new GregorianCalendar(1981, Calendar.JANUARY, 2));
        // The namesake shares the name but was born a year later and lives elsewhere, so the copy
        // answers FALSE.
        assertEquals(Ptv.FALSE, copy.compare(jan, namesake));

        // A fourth, stronger attribute outside every believable set does not hide the set {name, born}:
        // Jan, moved to Antwerpen, still matches on his slightly misspelt name and his birth date.
        matcher.addSubMatcher("email", new DefaultMatcher<String>());
        // prepareOrder runs again after the new sub-matcher is added, just as it did before the
        // first compare.
        matcher.prepareOrder();
        jan.put("email", "jan.peeters@example.org");
        ComplexObject moved = person("Jan Peters", "Antwerpen", 18);
        moved.put("email", "jan.peeters@example.org");
        assertPtv(1, 0.1f, matcher.compare(jan, moved));
    }

    @Test
    public void stringMatcherICostsErrorsAndKeepsThemInXml() throws Exception {
        StringMatcherI matcher = new StringMatcherI();
        // One inserted character gives possibility false 0.375, and two appended characters give
        // 0.06. A leading extra character, or four inserted ones, give FALSE.
        assertPtv(1, 0.375f, matcher.compare("abcd", "abxcd"));
        assertEquals(Ptv.TRUE, matcher.compare("abcd", "abcd"));
        assertPtv(1, 0.06f, matcher.compare("abcd", "abcdef"));
        assertEquals(Ptv.FALSE, matcher.compare("xabcd", "abcd"));
        assertEquals(Ptv.FALSE, matcher.compare("abcd", "abwxyzcd"));

        // After specifyGap(0.5, 1) the same insertion costs 0.625. The copy read back from XML
        // answers the same, so the gap setting is marshalled.
        matcher.specifyGap(0.5f, 1);
        StringMatcherI copy = (StringMatcherI) roundTrip(matcher);
        for (StringMatcherI m : new StringMatcherI[] {matcher, copy}) {
            assertPtv(1, 0.625f, m.compare("abcd", "abxcd"));
            assertEquals(Ptv.FALSE, m.compare("abcd", "axbycd"));
        }
    }

    @Test
    public void valueSetAndWordMatchers() throws Exception {
        // The expected possibility of false equals the difference divided by the constructor
        // value, 3/10 and 1/2. A difference of 10 against 10 gives FALSE.
        assertEquals(new Ptv(1, 0.3f), new NumberMatcher<Integer>(10.0).compare(5, 8));
        assertEquals(Ptv.FALSE, new NumberMatcher<Integer>(10.0).compare(5, 15));
        assertEquals(new Ptv(1, 0.5f), new NumberMatcher<Double>(2.0).compare(1.0, 2.0));
        // Calendar month 1 is February. The same day at 1:00 and at 23:00 matches fully, and
        // consecutive days do not match.
        assertEquals(Ptv.TRUE, new DateMatcher().compare(new GregorianCalendar(2020, 1, 3, 1, 0), new GregorianCalendar(2020, 1, 3, 23, 0)));
        assertEquals(Ptv.FALSE, new DateMatcher().compare(new GregorianCalendar(2020, 1, 3), new GregorianCalendar(2020, 1, 4)));

        DefaultMatcher<String> exact = new DefaultMatcher<>();
        // By default two nulls are UNKNOWN. Under NULL_IS_NOT_EXISTS two nulls count as equal and
        // a single null as a mismatch.
        assertEquals(Ptv.UNKNOWN, exact.compare(null, null));
        exact.setMissingDataMode(PtvMatcher.NULL_IS_NOT_EXISTS);
        assertEquals(Ptv.TRUE, exact.compare(null, null));
        assertEquals(Ptv.FALSE, exact.compare("a", null));

        EquivalenceMatcher cities = (EquivalenceMatcher) unmarshal("<EquivalenceMatcher" + NS + "><EquivalenceRelation>"
                + "<Mapping key='Gent'><Value xsi:type='xs:int'>0</Value></Mapping><Mapping key='Ghent'><Value xsi:type='xs:int'>0</Value></Mapping>"
                + "<Mapping key='Gand'><Value xsi:type='xs:int'>0</Value></Mapping><Mapping key='Brussel'><Value xsi:type='xs:int'>1</Value></Mapping>"
                + "</EquivalenceRelation></EquivalenceMatcher>");
        // Two names in class 0 give a partial match rather than TRUE. Names in different classes,
        // or a name absent from the relation, both give FALSE.
        assertEquals(new Ptv(1, 0.75f), cities.compare("Gent", "Gand"));
        assertEquals(Ptv.FALSE, cities.compare("Gent", "Brussel"));
        assertEquals(Ptv.FALSE, cities.compare("Gent", "Antwerpen"));

        StringMatcherII words = new StringMatcherII();
        words.setAlpha(0.5f);
        words.setBeta(0.5f);
        words.setDelta(0.1f);
        // The same words in another order give TRUE, and one misspelt word gives possibility false
        // 0.1.
        assertEquals(Ptv.TRUE, words.compare("Jan Peeters", "Peeters Jan"));
        assertEquals(new Ptv(1, 0.1f), words.compare("Jan Peeters", "Jan Peters"));
        assertEquals(Ptv.FALSE, words.compare("Jan", "Piet"));

        SetMatcher<String> sets = new SetMatcher<>(new StringMatcherI());
        sets.setAlpha(0.5f);
        sets.setBeta(0.5f);
        sets.setDelta(0.2f);
        // With a StringMatcherI for the elements, sets that differ in one near-equal element give
        // (1, 0.2) rather than FALSE.
        assertEquals(new Ptv(1, 0.2f), sets.compare(new HashSet<>(Arrays.asList("abcd", "x")), new HashSet<>(Arrays.asList("abxcd", "x"))));
        SetMatcher<String> exactSets = new SetMatcher<>();
        exactSets.setAlpha(0.5f);
        exactSets.setBeta(0.5f);
        exactSets.setDelta(0.2f);
        assertEquals(Ptv.FALSE, exactSets.compare(new HashSet<>(Arrays.asList("a")), new HashSet<>(Arrays.asList("b"))));
        // Two shared elements out of three on each side also give (1, 0.2).
        assertEquals(new Ptv(1, 0.2f), exactSets.compare(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList("a", "b", "d"))));
    }
}
