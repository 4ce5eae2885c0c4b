/*
 * Runs the README's example unchanged while System.out points into a byte buffer, then checks the
 * two printed lines: the Ptv from matching two ComplexObjects on name and zip, and the city fused
 * from a null and a known value.
 */
package be.dradenia.telin;

import be.dradenia.telin.datastructure.*;
import be.dradenia.telin.operator.fuser.CoallesceFuser;
import be.dradenia.telin.operator.ptvmatcher.*;
import be.dradenia.telin.operator.ptvmatcher.util.DecisionModel;
import java.util.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The README's library example, line for line: two records matched into a Ptv, two values fused.
 */
public class ReadmeExampleTest {

    @Test
    public void readmeExampleRunsAsWritten() throws Exception {
        // The real stream is kept so the finally block can put it back even when the example
        // throws; later tests then print to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // From here to the end of the try block: the README's example.
            ComplexObject a = new ComplexObject();
            a.put("name", "KU Leuven"); a.put("zip", 3000); a.put("city", null);
            ComplexObject b = new ComplexObject();
            b.put("name", "KU Leuven"); b.put("zip", 3001); b.put("city", "Leuven");

            ComplexObjectMatcher matcher = new ComplexObjectMatcher();
            matcher.addSubMatcher("name", new DefaultMatcher<String>());
            matcher.addSubMatcher("zip", new NumberMatcher<Integer>(10.0));
            // Set.of gives an immutable set; the copy hands the matcher a mutable HashSet.
            matcher.addBelievableSet(new HashSet<>(Set.of("name", "zip")));
            matcher.setDecisionModel(new DecisionModel(0.5f, 0.5f));
            matcher.prepareOrder();
            Ptv match = matcher.compare(a, b);
            System.out.println(match);                                // (1,0.1)

            Multiset<Object> cities = new Multiset<>();
            cities.add(a.get("city"));
            cities.add(b.get("city"));
            System.out.println(new CoallesceFuser<>().fuse(cities));  // Leuven
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check holds whatever line separator println writes;
        // decoding as UTF-8 matches the encoding given to the PrintStream.
        assertEquals(List.of("(1,0.1)", "Leuven"), List.of(printed.toString("UTF-8").split("\\R")));
    }
}
