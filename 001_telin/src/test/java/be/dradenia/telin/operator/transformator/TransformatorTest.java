/*
 * Runs the transformators end to end and one at a time. A ComplexObjectCleaner is unmarshalled
 * from XML through the be.dradenia.telin JAXB context, extended in code and used to clean one
 * record. A TransformatorComposition of a Timestamper and a BindedConvertor then turns that
 * record's strings into the types named in a Signature. The later tests call single record, set,
 * multiset, list and string transformators directly and pin their outputs, including null input,
 * missing source attributes and case-sensitive matching. Each test builds its own objects, so no
 * state is shared between them.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.transformator.list.ListAligner;
import be.dradenia.telin.operator.transformator.multiset.EmptyMultisetReplacer;
import be.dradenia.telin.operator.transformator.object.AttributeAdder;
import be.dradenia.telin.operator.transformator.object.AttributeCombinator;
import be.dradenia.telin.operator.transformator.object.AttributeRenamer;
import be.dradenia.telin.operator.transformator.object.AttributeReplicator;
import be.dradenia.telin.operator.transformator.object.BindedConvertor;
import be.dradenia.telin.operator.transformator.object.FixedValueGenerator;
import be.dradenia.telin.operator.transformator.object.Sequencer;
import be.dradenia.telin.operator.transformator.object.Timestamper;
import be.dradenia.telin.operator.transformator.string.AlphaNumericalCharacterFilter;
import be.dradenia.telin.operator.transformator.string.DelimiterSplitter;
import be.dradenia.telin.operator.transformator.string.LengthFilter;
import be.dradenia.telin.operator.transformator.string.LetterCharacterFilter;
import be.dradenia.telin.operator.transformator.string.SpaceInjector;
import be.dradenia.telin.operator.transformator.string.StopWordRemover;
import be.dradenia.telin.operator.transformator.string.StopWordTrimmer;
import be.dradenia.telin.operator.transformator.string.StringAligner;
import be.dradenia.telin.operator.transformator.string.StringFormatter;
import be.dradenia.telin.operator.transformator.string.WhitespaceCompressor;
import be.dradenia.telin.operator.transformator.string.WordSplitter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The transformators of strings, lists and records.
 */
public class TransformatorTest {

    /**
     * Copies the values into a resizable ArrayList because Arrays.asList is fixed-size;
     * ListAligner.transform takes a list of ArrayList values.
     */
    static ArrayList<String> list(String... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Job: a cleaner read from its XML settings cleans records, and the convertor chain that the tools
     * put before an update stamps them and converts their strings to the column types.
     */
    @Test
    public void cleanerFromXmlAndConvertorChainPrepareRecords() throws Exception {
        // The XML maps the name attribute to a whitespace compressor followed by a formatter, and
        // the zip attribute to a character filter followed by a compressor. It also gives one
        // AttributeRenamer with no renamings, which the next line fetches at index 0, so it must
        // stay the first object transformator.
        ComplexObjectCleaner cleaner = (ComplexObjectCleaner) JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(
                "<ComplexObjectCleaner xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><AttributeTransformators>"
                + "<Mapping key='name'><Value xsi:type='TransformatorComposition'><Transformator xsi:type='WhitespaceCompressor'/>"
                + "<Transformator xsi:type='StringFormatter' formatMode='3'/></Value></Mapping>"
                + "<Mapping key='zip'><Value xsi:type='TransformatorComposition'><Transformator xsi:type='NumericalCharacterFilter'/>"
                + "<Transformator xsi:type='WhitespaceCompressor'/></Value></Mapping></AttributeTransformators>"
                + "<ObjectTransformator xsi:type='AttributeRenamer'/></ComplexObjectCleaner>"));
        ((AttributeRenamer) cleaner.getObjectTransformators().get(0)).addRenaming("name", "naam");
        // Added after unmarshalling; the assertions below expect naam_REPLICA to hold the
        // uncleaned text while naam holds the cleaned one.
        cleaner.addTransformator(new AttributeReplicator("naam"));
        ComplexObject record = new ComplexObject();
        record.put("name", "  jan   o'neil ");
        record.put("zip", "B-9000 ");
        // Written day first: 06 is the day and 10 the month, as the date check after conversion
        // shows.
        record.put("born", "06/10/1998");
        // Uses a dot to group thousands and a comma as the decimal mark; the conversion below must
        // read it as 1234.5.
        record.put("score", "1.234,5");
        // clean works on a list of records, so the single record is wrapped in a list and the
        // first result is taken back.
        record = cleaner.clean(new ArrayList<>(Arrays.asList(record))).get(0);
        assertEquals("Jan O'Neil", record.get("naam"));
        assertEquals("  jan   o'neil ", record.get("naam_REPLICA"));
        // "B-9000 " needs both zip steps: the filter removes the letter and the dash, and the
        // compressor trims the whitespace that remains.
        assertEquals("9000", record.get("zip"));
        // The renaming moves the value rather than copying it, so the old key must be gone.
        assertFalse(record.containsKey("name"));

        Signature signature = new Signature();
        // Each pair is a column name and the PostgreSQL type name stored as that column's datatype
        // property; the timestamp column covers the attribute that Timestamper adds.
        String[][] columns = {{"naam", "text"}, {"naam_REPLICA", "character varying"}, {"zip", "integer"},
                {"born", "date"}, {"timestamp", "timestamp without time zone"}, {"score", "double precision"}};
        for (String[] column : columns)
            signature.setAttributeProperty(column[0], "datatype", column[1]);
        TransformatorComposition<ComplexObject> convertors = new TransformatorComposition<>();
        // Timestamper is placed before the convertor so that its timestamp attribute is in the
        // record when the values are typed.
        convertors.getTransformators().add(new Timestamper());
        convertors.getTransformators().add(new BindedConvertor("PostGreSQL", signature));
        ComplexObject converted = convertors.transform(record);
        // Comparing with the int 9000 boxes it as an Integer, so a Long or a String in the record
        // would fail this check.
        assertEquals(9000, converted.get("zip"));
        // Reading the dot as grouping and the comma as the decimal mark gives the Double 1234.5.
        assertEquals(1234.5, converted.get("score"));
        // unlisted has no column in the signature; the next check expects such an attribute to
        // pass through unchanged.
        record.put("unlisted", "kept");
        assertEquals("kept", convertors.transform(record).get("unlisted"));
        Calendar born = (Calendar) converted.get("born");
        // Calendar months count from zero, so OCTOBER is compared rather than 10; the result
        // confirms the day, month, year reading.
        assertEquals(Arrays.asList(1998, Calendar.OCTOBER, 6), Arrays.asList(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)));
        assertTrue(converted.get("timestamp") instanceof Calendar);
        // A text column keeps the cleaned string as it is.
        assertEquals("Jan O'Neil", converted.get("naam"));
    }

    @Test
    public void recordTransformatorsAddCombineAndReplaceValues() throws Exception {
        // Sequencer numbers each call; the test relies only on consecutive calls differing by one,
        // not on the starting value.
        AttributeAdder<Long> numberer = new AttributeAdder<>("nr", new Sequencer());
        long first = (Long) numberer.transform(new ComplexObject()).get("nr");
        assertEquals(first + 1, numberer.transform(new ComplexObject()).get("nr"));
        // FixedValueGenerator supplies the same value for every record.
        assertEquals("RSS", new AttributeAdder<>("source", new FixedValueGenerator<>("RSS")).transform(new ComplexObject()).get("source"));

        // The sources are held in a HashSet, whose iteration order is not fixed, so the values are
        // sorted first; that makes "Jan" come before "Peeters" every time.
        AttributeCombinator<String> joiner = new AttributeCombinator<String>() {
            @Override
            public String combine(List<String> values) {
                List<String> sorted = new ArrayList<>(values);
                sorted.sort(null);
                return String.join(" ", sorted);
            }
        };
        joiner.setSourceAttributes(new HashSet<>(Arrays.asList("first", "last")));
        joiner.setNewAttribute("full");
        ComplexObject person = new ComplexObject();
        person.put("first", "Jan");
        // With only one of the two sources present, no new attribute is added.
        assertFalse(joiner.transform(person).containsKey("full"));
        person.put("last", "Peeters");
        assertEquals("Jan Peeters", joiner.transform(person).get("full"));

        // Both RemovableValue elements are typed xs:string, so they unmarshal as Java strings that
        // can equal a string input.
        NullInserter<String> blanks = (NullInserter<String>) JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(
                "<NullInserter xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<RemovableValue xsi:type='xs:string'>N/A</RemovableValue><RemovableValue xsi:type='xs:string'>-</RemovableValue></NullInserter>"));
        assertNull(blanks.transform("N/A"));
        // Matching is exact and case sensitive, so lower case "n/a" is kept.
        assertEquals("n/a", blanks.transform("n/a"));
        SetElementTransformator<String> lowerCase = new SetElementTransformator<>();
        lowerCase.setElementTransformator(new StringFormatter(StringFormatter.LOWERCASE));
        // Each element is lower-cased and collected into a set, so "a" and "A" merge: three
        // elements in, two out.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), lowerCase.transform(new HashSet<>(Arrays.asList("a", "A", "B"))));
        // An empty multiset is replaced by null.
        assertNull(new EmptyMultisetReplacer().transform(new Multiset<String>()));
        DelimiterSplitter splitter = new DelimiterSplitter();
        splitter.setDelimiter("x");
        // Reads the delimiter property of the given splitter, upper-cases it with the formatter
        // and writes it back, changing the splitter in place.
        new BeanPropertyTransformator("delimiter", DelimiterSplitter.class.getName(), new StringFormatter(StringFormatter.UPPERCASE)).transform(splitter);
        assertEquals("X", splitter.getDelimiter());

        // A record that lacks the source of a renaming keeps the value it already holds under the new name.
        AttributeRenamer renamer = new AttributeRenamer();
        renamer.addRenaming("name", "naam");
        ComplexObject renamed = new ComplexObject();
        renamed.put("naam", "Jan Peeters");
        assertEquals("Jan Peeters", renamer.transform(renamed).get("naam"));
    }

    @Test
    public void stringFiltersSplittersAndFormatters() {
        // Non-letters are replaced by a space rather than dropped: "a1b" gives "a b".
        assertEquals("a b", new LetterCharacterFilter().transform("a1b"));
        // The accented letter and the digit are both kept; only the dash becomes a space.
        assertEquals("é 1", new AlphaNumericalCharacterFilter().transform("é-1"));
        // Null input yields the empty string, not null.
        assertEquals("", new LetterCharacterFilter().transform(null));
        // With default settings a two-character string is filtered to null, while a
        // three-character one passes.
        assertNull(new LengthFilter().transform("ab"));
        assertEquals("abc", new LengthFilter().transform("abc"));

        // Tabs, spaces and newlines all separate words: four words in, with "de" counted twice.
        Multiset<String> words = new WordSplitter().transform("de\tgrote stad\nde");
        assertEquals(4, words.cardinality());
        assertEquals(2, words.get("de"));
        // The leading space and the double space produce empty pieces, so the empty string is a
        // key next to "a".
        assertEquals(Arrays.asList("", "a"), new ArrayList<>(new DelimiterSplitter().transform(" a  a").keySet()));

        StopWordRemover remover = new StopWordRemover();
        remover.setStopwords(list("the"));
        assertEquals(" x y the", remover.transform("the x the y the"));
        // Two adjacent stop words inside the text leave a single space between the remaining
        // words.
        assertEquals("x y", remover.transform("x the the y"));
        StopWordTrimmer trimmer = new StopWordTrimmer();
        trimmer.setStopwords(list("the"));
        // Leading stop words are matched regardless of case: "The Cat" loses "The".
        assertEquals("Cat", trimmer.transform("The Cat"));
        // Only one leading stop word is removed; the second "the" stays.
        assertEquals("the cat", trimmer.transform("the the cat"));
        // A string made only of a stop word trims to the empty string, not null.
        assertEquals("", trimmer.transform("The"));

        // A space follows every non-space character, so the space before "x" ends up doubled and a
        // trailing space appears: "ABC x" gives "A B C  x ".
        assertEquals("A B C  x ", new SpaceInjector().transform("ABC x"));
        // Apostrophes and hyphens start new words, and the first letter of a word is capitalised
        // even after a digit, so "2x" becomes "2X".
        assertEquals("O'Neil-Smith 2X", new StringFormatter(StringFormatter.FIRST_WORD_LETTER_CAPITAL).transform("o'neil-smith 2x"));
        // The default mode lower-cases everything except the very first letter.
        assertEquals("Hello world", new StringFormatter().transform("hELLO wORLD"));
        // Runs of spaces, tabs and newlines shrink to one space, and both ends are trimmed.
        assertEquals("a b", new WhitespaceCompressor().transform("  a \t\n b "));
    }

    @Test
    public void alignersFillGapsAndTruncatorZeroesTheTime() {
        // The string aligner may give its rows in another order.
        StringAligner optimized = new StringAligner();
        optimized.setMode(StringAligner.OPTIMIZED_ITERATIVE);
        // The default mode and OPTIMIZED_ITERATIVE must both yield the same set of aligned rows.
        for (StringAligner stringAligner : new StringAligner[] {new StringAligner(), optimized}) {
            List<String> rows = new ArrayList<>(stringAligner.transform(list("abcd", "abd", "acd")));
            rows.sort(null);
            // Gaps are filled with '*' so every row reaches the length of the longest: "abd" lacks
            // the c and "acd" lacks the b.
            assertEquals(Arrays.asList("a*cd", "ab*d", "abcd"), rows);
        }
        ListAligner<String> aligner = new ListAligner<>();
        // The align symbol is what fills the gaps in the shorter lists.
        aligner.setAlignSymbol("-");
        List<ArrayList<String>> aligned = aligner.transform(new ArrayList<>(Arrays.asList(list("a", "b", "c"), list("a", "c"))));
        // The shorter list gets the symbol where "b" is missing, and the full list is unchanged.
        assertEquals(Arrays.asList(list("a", "b", "c"), list("a", "-", "c")), aligned);

        Calendar calendar = new GregorianCalendar(2020, Calendar.JUNE, 7, 14, 35, 12);
        calendar.set(Calendar.MILLISECOND, 250);
        // With no argument, the time of day, milliseconds included, is reset to midnight of the
        // same day.
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 7).getTime(), new CalendarTruncator().transform(calendar).getTime());
        // This constructor leaves milliseconds at zero, so only the hours down to the seconds need
        // truncating.
        Calendar minutes = new GregorianCalendar(2020, Calendar.JUNE, 7, 14, 35, 12);
        // With MINUTE, the minutes and every smaller field are reset: 14:35:12 becomes 14:00:00.
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 7, 14, 0).getTime(), new CalendarTruncator(Calendar.MINUTE).transform(minutes).getTime());
        Calendar days = new GregorianCalendar(2020, Calendar.JUNE, 7, 14, 35, 12);
        // With DAY_OF_MONTH, the day goes back to the 1st and the time to midnight.
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 1).getTime(), new CalendarTruncator(Calendar.DAY_OF_MONTH).transform(days).getTime());
    }
}
