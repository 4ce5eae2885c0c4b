/*
 * Exercises the fusers that reduce a multiset of source values to one value. It covers record
 * fusers built in code or read from XML, multiset fusers together with the Calculator's quality
 * measures, and single-value fusers under each of their modes. It also covers a DOM fusion that
 * merges two XML elements in place. The helpers ms and record build every input and most expected
 * values.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.util.NodeFusionWrapper;
import be.dradenia.telin.operator.metrics.MultisetManhattanDistance;
import be.dradenia.telin.operator.unitaggregator.MinTNorm;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The fusers on multisets of source values.
 */
public class FuserTest {

    @SafeVarargs
    static <T> Multiset<T> ms(T... elements) {
        Multiset<T> multiset = new Multiset<>();
        for (T element : elements)
            multiset.add(element);
        return multiset;
    }

    /**
     * Reads the arguments as key, value pairs, and values may be null. An odd count makes the last
     * key read one past the array and throw.
     */
    static ComplexObject record(String... keysAndValues) {
        ComplexObject record = new ComplexObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            record.put(keysAndValues[i], keysAndValues[i + 1]);
        return record;
    }

    /** Job: a record fuser read from its XML settings fuses each attribute and keeps a group from one source. */
    @Test
    public void recordFuserFromXmlFusesAttributesAndKeepsGroups() throws Exception {
        String xml = "<HierarchicalComplexObjectFuser xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xmlns:xs='http://www.w3.org/2001/XMLSchema'><AttributeFusers>"
                + "<Mapping key='name'><Value xsi:type='SimpleStringFuser' fuseMode='MOST-WORDS'/></Mapping>"
                + "<Mapping key='city'><Value xsi:type='MajorityFuser'/></Mapping>"
                + "<Mapping key='zip'><Value xsi:type='NaturalOrderedFuser'><fuseMode>LAST</fuseMode></Value></Mapping>"
                + "</AttributeFusers><PreservableSets><Set><Element xsi:type='xs:string'>city</Element>"
                + "<Element xsi:type='xs:string'>zip</Element></Set></PreservableSets></HierarchicalComplexObjectFuser>";
        // The JAXB context is built on the be.dradenia.telin package, and xsi:type picks the
        // concrete fuser class for each Value. The cast is unchecked.
        Fuser<ComplexObject> fuser = (Fuser<ComplexObject>) JAXBContext.newInstance("be.dradenia.telin")
                .createUnmarshaller().unmarshal(new StringReader(xml));
        // MOST-WORDS picks the three-word name out of names of two, three and one words.
        ComplexObject fused = fuser.fuse(ms(record("name", "Jan Peeters", "city", "Gent", "zip", "9000"),
                record("name", "Jan Pieter Peeters", "city", "Gent", "zip", null),
                record("name", "Peeters", "city", "Gentbrugge", "zip", "9050")));
        // Zip alone would fuse to 9050, but city and zip are taken together from the first source.
        assertEquals(record("name", "Jan Pieter Peeters", "city", "Gent", "zip", "9000"), fused);
    }

    @Test
    public void multisetFusersAndTheirMeasures() {
        Multiset<Multiset<String>> sources = new Multiset<>();
        sources.add(ms("a", "a", "b"), 2);
        sources.add(ms("a", "c"));
        // sources holds {a,a,b} with weight 2 and {a,c} once. Union keeps each element's highest
        // count (a 2, b 1, c 1) and intersection its lowest (a 1). The sum adds counts by weight:
        // a 2·2+1 = 5, b 2, c 1.
        assertEquals(ms("a", "a", "b", "c"), new UnionFuser<String>().fuse(sources));
        assertEquals(ms("a"), new IntersectionFuser<String>().fuse(sources));
        assertEquals(ms("a", "a", "a", "a", "a", "b", "b", "c"), new ElementSumFuser<String>().fuse(sources));
        // Taken per element, the median of the counts 2,2,1 for a, 1,1,0 for b and 0,0,1 for c is
        // 2, 1 and 0, which gives {a,a,b}.
        assertEquals(ms("a", "a", "b"), new ElementMedianFuser<String>().fuse(sources));
        assertEquals(ms("a"), new MCFuser<String>().fuse(sources));
        assertEquals(ms("a", "a", "b"), new OptimalMultisetFuser<String>().fuse(sources));
        assertEquals(ms("a", "a", "b"), new MinOptimalMultisetFuser<String>().fuse(sources));
        assertEquals(ms("a", "a", "b"), new MaximalSimilarityFuser<String>().fuse(sources));
        Multiset<Multiset<String>> single = new Multiset<>();
        single.add(ms("x"), 2);
        // One distinct source, even with weight 2, fuses to itself.
        assertEquals(ms("x"), new MaximalSimilarityFuser<String>().fuse(single));

        Multiset<Multiset<String>> apart = new Multiset<>();
        apart.add(ms("a", "b"));
        apart.add(ms("b", "c"));
        apart.add(ms("x"));
        assertEquals(ms("b", "x"), new MCFuser<String>().fuse(apart));

        // The intersection {b} scores 0.8 under the minimum t-norm, above every larger candidate.
        Multiset<Multiset<String>> overlapping = new Multiset<>();
        overlapping.add(ms("a", "b"));
        overlapping.add(ms("b", "c"));
        overlapping.add(ms("b"));
        assertEquals(ms("b"), new MinOptimalMultisetFuser<String>().fuse(overlapping));

        Calculator<String> calculator = new Calculator<>();
        assertEquals(1.0 / 3, calculator.recall(sources, ms("a"), new MinTNorm()), 1e-9);
        assertEquals(1.0, calculator.precision(sources, ms("a"), new MinTNorm()), 1e-9);
        // With recall 1/3 and precision 1, the F-value is their harmonic mean: 2·(1/3)·1 / (1/3 +
        // 1) = 0.5.
        assertEquals(0.5, calculator.fValue(sources, ms("a"), new MinTNorm()), 1e-9);
        assertEquals(2.0 / 3, calculator.rankIndex(sources, ms("a", "a", "b")), 1e-9);
        // The Manhattan distance from {a} to {a,a,b} is 2, counted twice by weight, and to {a,c}
        // it is 1, so 2·2 + 1 = 5.
        assertEquals(5.0, calculator.sumOfDistances(sources, ms("a"), new MultisetManhattanDistance<String>()), 1e-9);
    }

    @Test
    public void singleValueFusersCountWordsAndFollowTheirMode() {
        // The word counts are 3, 1, 4 and 1. "stad" and "kort" tie on both length and word count,
        // and the assertions expect "stad" in each tie.
        Multiset<String> names = ms("de grote stad", "stad", "een hele lange naam", "kort");
        assertEquals("een hele lange naam", new SimpleStringFuser(SimpleStringFuser.MOST_WORDS).fuse(names));
        assertEquals("stad", new SimpleStringFuser(SimpleStringFuser.LEAST_WORDS).fuse(names));
        assertEquals("stad", new SimpleStringFuser(SimpleStringFuser.SHORTEST).fuse(names));
        assertEquals("een hele lange naam", new StringWordCountFuser(OrderedFuser.LAST).fuse(names));
        // Sorted by word count the names run 1, 1, 3, 4, and the middle pick expected here is the
        // three-word name.
        assertEquals("de grote stad", new StringWordCountFuser(OrderedFuser.MIDDLE).fuse(names));

        // The three members answer "stad", "stad" and the four-word name, so the majority of their
        // answers is "stad".
        EnsembleFuser<String> ensemble = new EnsembleFuser<>(new MajorityFuser<String>(), new ArrayList<Fuser<String>>(Arrays.asList(
                new SimpleStringFuser(SimpleStringFuser.SHORTEST), new SimpleStringFuser(SimpleStringFuser.LEAST_WORDS),
                new SimpleStringFuser(SimpleStringFuser.LONGEST))));
        assertEquals("stad", ensemble.fuse(names));

        Multiset<String> withNulls = new Multiset<>();
        withNulls.add(null, 3);
        withNulls.add("b");
        withNulls.add("a", 2);
        assertEquals("b", new CoallesceFuser<String>().fuse(withNulls));
        // null occurs three times, more than "a" twice or "b" once, so the majority is null while
        // coalescing gives a non-null value.
        assertNull(new MajorityFuser<String>().fuse(withNulls));
        Multiset<Comparable> numbers = FuserTest.<Comparable>ms(3, 1);
        numbers.add(7, 3);
        assertEquals(1, new NaturalOrderedFuser(OrderedFuser.FIRST).fuse(numbers));
        // Counts take part in the order: {1, 3, 7, 7, 7} has 7 in the middle, whereas the distinct
        // values 1, 3, 7 alone would give 3.
        assertEquals(7, new NaturalOrderedFuser(OrderedFuser.MIDDLE).fuse(numbers));
        ComplexObject five = record("k", "5");
        ComplexObject seven = record("k", "7");
        // assertSame checks that the input record itself comes back. The record without k does not
        // win.
        assertSame(five, new OrderedComplexObjectFuser("k").fuse(ms(record(), five, seven)));
        OrderedComplexObjectFuser last = new OrderedComplexObjectFuser("k");
        last.setFuseMode(OrderedFuser.LAST);
        // The copy keeps the LAST mode set before copying, so it picks the record with k = 7.
        assertSame(seven, last.copy().fuse(ms(five, seven)));
    }

    @Test
    public void xmlFusionKeepsOneNodeWithTheUnionOfChildren() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<people><person id='1'><name>Jan</name><city>Gent</city></person>"
                        + "<person id='2' lang='nl'><name>Jan</name><phone>09</phone></person><other/></people>")));
        // getElementsByTagName returns a live list, so after fusion it shows only the person
        // element that remains.
        NodeList persons = document.getElementsByTagName("person");
        HierarchicalComplexObjectFuser attributeFuser = new HierarchicalComplexObjectFuser();
        attributeFuser.addSubFuser("id", new NaturalOrderedFuser(OrderedFuser.LAST));
        attributeFuser.addSubFuser("lang", new CoallesceFuser<String>());
        // Attributes go through attributeFuser, where id LAST in string order gives "2" and lang
        // coalesces to "nl". The children are fused by union.
        new XMLFusionEngine(new DOMFuser(attributeFuser, new CoallesceFuser<String>(), new UnionFuser<NodeFusionWrapper>()))
                .doFusion(document, ms(persons.item(0), persons.item(1)));

        assertEquals(1, persons.getLength());
        Node person = persons.item(0);
        assertEquals("2", person.getAttributes().getNamedItem("id").getNodeValue());
        assertEquals("nl", person.getAttributes().getNamedItem("lang").getNodeValue());
        StringWriter children = new StringWriter();
        for (int i = 0; i < person.getChildNodes().getLength(); i++)
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(person.getChildNodes().item(i)), new StreamResult(children));
        // Each transform writes its own XML declaration, and these are stripped before the
        // children are searched.
        String fusedChildren = children.toString().replaceAll("<\\?xml[^>]*>", "");
        for (String child : new String[] {"<name>Jan</name>", "<city>Gent</city>", "<phone>09</phone>"})
            assertTrue(fusedChildren.contains(child), fusedChildren);
        // Both persons have the same name child, which appears once, so the union holds three
        // children. The fused person stays in place before the other element.
        assertEquals(3, person.getChildNodes().getLength());
        assertEquals("other", person.getNextSibling().getNodeName());
    }
}
