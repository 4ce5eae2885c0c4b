/*
 * Reads an HTML table page into a DOM; the page is served by a JDK HttpServer on a loopback port.
 * XPathWrapperFactory builds XPathWrapper paths from chosen nodes, XPathWrapperActions generalises
 * them by row or column extrapolation, and XPathExecutor and XPathFormatter run and print the
 * result. The parsed page has upper case element names, so paths run against it need an upper-case
 * formatter, while the formatted strings checked elsewhere are lower case. The other tests build
 * wrappers by hand from name and index pairs and check copies, a formatter read from XML and
 * extrapolations with wildcards.
 */
package be.dradenia.telin.xpath;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reading a web page and wrapping, extrapolating and extracting its elements with XPaths.
 */
public class XPathTest {

    /**
     * Three rows of a city name and a postal code; in document order the cells are TD 0 to 5, so
     * the first column holds cells 0, 2 and 4.
     */
    static final String PAGE = "<html><head><title>Steden</title></head><body><div><p>intro</p></div><table>"
            + "<tr><td>Gent</td><td>9000</td></tr><tr><td>Brugge</td><td>8000</td></tr><tr><td>Leuven</td><td>3000</td></tr>"
            + "</table></body></html>";

    /** The page parser gives upper case element names, so the formatter must write them in upper case. */
    static XPathFormatter upperCaseFormatter() {
        XPathFormatter formatter = new XPathFormatter();
        // Set directly as a field.
        formatter.uppercase = true;
        return formatter;
    }

    static List<String> texts(List<Node> nodes) {
        List<String> texts = new ArrayList<>();
        for (Node node : nodes)
            texts.add(node.getTextContent());
        return texts;
    }

    /**
     * Takes alternating names and indices; an index of -1 shows as [*] in the indexed path, as the
     * wildcard results below confirm.
     */
    static XPathWrapper wrapper(String... namesAndIndices) {
        XPathWrapper wrapper = new XPathWrapper();
        for (int i = 0; i < namesAndIndices.length; i += 2)
            wrapper.addItem(new XPathWrapperItem(namesAndIndices[i], Integer.valueOf(namesAndIndices[i + 1])));
        return wrapper;
    }

    /** Job: a page from a loopback server is read, two sample cells are extrapolated to their column, and a cell next to them is found. */
    @Test
    public void pageFromServerIsWrappedExtrapolatedAndExtracted() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
        // Sends the page with its exact byte length so the client reads the complete body.
        server.createContext("/steden", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // A redirect with no body (length -1) that points to the page path.
        server.createContext("/oud", exchange -> {
            exchange.getResponseHeaders().add("Location", "/steden");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/steden");
            // With true, redirects are followed; the header map must report the page as reachable
            // and typed text/html.
            Map<String, String> header = DocumentReader.getHttpHeader(url, true);
            assertTrue(DocumentReader.isReachable(header));
            assertEquals("text/html", DocumentReader.getContentType(header));
            // A header read that does not follow redirects leaves the page read following them.
            URL moved = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/oud");
            // With false, the raw 302 status is reported under HTTP_RESPONSE.
            assertEquals("302", DocumentReader.getHttpHeader(moved, false).get(DocumentReader.HTTP_RESPONSE));
            Document document = DocumentReader.readAsDocument(moved);

            XPathExecutor executor = new XPathExecutor(false);
            // The parser upper-cases element names, so the query uses TD.
            NodeList cells = executor.execute(document, "//TD");
            XPathWrapper gent = XPathWrapperFactory.createXPathWrapper(cells.item(0));
            // TBODY appears in the path although the page has none, because the parsed DOM
            // contains it.
            assertEquals("#document[*]/HTML[1]/BODY[1]/TABLE[1]/TBODY[1]/TR[1]/TD[1]", gent.toIndexedNamePathWithSlashes());
            // Gent is in TR[1] and Leuven (cell 4) is in TR[3]; extrapolating over the differing
            // row index gives a path to the first cell of every row.
            XPathWrapper column = XPathWrapperActions.rowExtrapolation(new ArrayList<>(Arrays.asList(gent,
                    XPathWrapperFactory.createXPathWrapper(cells.item(4)))));
            assertEquals(Arrays.asList("Gent", "Brugge", "Leuven"), texts(executor.execute(document, upperCaseFormatter(), column)));

            Node row = cells.item(0).getParentNode();
            // Gives the path from the row to its second cell relative to the row, so it is run
            // with the row as context and finds only "9000".
            XPathWrapper zip = XPathWrapperActions.columnExtrapolation(XPathWrapperFactory.createXPathWrapper(row),
                    XPathWrapperFactory.createXPathWrapper(cells.item(1)));
            assertEquals(Arrays.asList("9000"), texts(executor.execute(row, upperCaseFormatter(), zip)));
        } finally {
            // Stopping with a delay of zero frees the port at once.
            server.stop(0);
        }
    }

    @Test
    public void copiesFormatLikeTheirSource() {
        XPathWrapper absolute = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "TABLE", "2", "TR", "3");
        XPathWrapper paragraph = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "P", "1");
        // From TR[3], two steps up reach BODY, so the path to the paragraph is ../../p[1], written
        // in lower case.
        XPathWrapper relative = XPathWrapperActions.columnExtrapolation(absolute, paragraph);
        // No truncator or transformator is given, so the path is formatted in full.
        XPathFormatter formatter = new XPathFormatter(null, null, XPathFormatter.XPATH1, false);
        assertEquals("../../p[1]", formatter.format(relative));
        XPathWrapper href = new XPathHyperlinkTransformator().transform(wrapper("#document", "-1", "HTML", "1", "A", "1"));
        // The copy constructor must keep both the formatted output and the root flag, for an
        // absolute path, a relative one and one changed by the hyperlink transformator.
        for (XPathWrapper source : new XPathWrapper[] {absolute, relative, href}) {
            XPathWrapper copy = new XPathWrapper(source);
            assertEquals(formatter.format(source), formatter.format(copy));
            assertEquals(source.isFirstNodeIsRoot(), copy.isFirstNodeIsRoot());
        }
        // Skips the first two characters so that only the element steps of the copied absolute
        // path are compared.
        assertEquals("html[1]/body[1]/table[2]/tr[3]", formatter.format(new XPathWrapper(absolute)).substring(2));
        // Extrapolating from a copy gives the same relative path as extrapolating from the
        // original.
        assertEquals("../../p[1]", formatter.format(XPathWrapperActions.columnExtrapolation(new XPathWrapper(absolute), paragraph)));
    }

    @Test
    public void formatterFromXmlTruncatesAndStripsItsPath() throws Exception {
        // Built from XML with an ElementTruncator, a layout stripper and a hyperlink
        // transformator; the numeric codes are used as given.
        XPathFormatter formatter = (XPathFormatter) JAXBContext.newInstance("be.dradenia.telin").createUnmarshaller().unmarshal(new StringReader(
                "<XPathFormatter xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xPathVersion='XPath 1.0' namespaceAware='false'>"
                + "<PathTruncator xsi:type='ElementTruncator' elementType='2'/><Transformator xsi:type='XPathLayoutStripper'/>"
                + "<Transformator xsi:type='XPathHyperlinkTransformator' transformationMode='2'/></XPathFormatter>"));
        XPathWrapper link = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "TABLE", "1", "TR", "2", "TD", "1", "B", "1", "A", "1");
        // The document, HTML and BODY steps give way to a leading "//", the B step is replaced by
        // "//", and the link target is asked for through /@href.
        assertEquals("//table[1]/tr[2]/td[1]//a[1]/@href", formatter.format(link));
        // With IndexTruncator, XPath 2 and the last flag set, the BODY and B steps stay and each
        // name gets the *: prefix, which matches any namespace.
        assertEquals("//*:body[1]/*:table[1]/*:tr[2]/*:td[1]/*:b[1]/*:a[1]",
                new XPathFormatter(new IndexTruncator(), null, XPathFormatter.XPATH2, true).format(link));
    }

    @Test
    public void rowExtrapolationOfPathsWithWildcardsAndUnequalLengths() {
        // A wildcard step with index -1 stands for a level that already differed in an earlier
        // extrapolation.
        XPathWrapper extrapolated = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "*", "-1", "TD", "1");
        XPathWrapper cell = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "TABLE", "1", "TR", "2", "TD", "1");
        // Both orders of the two wrappers must give the same result.
        for (List<XPathWrapper> wrappers : Arrays.asList(Arrays.asList(extrapolated, cell), Arrays.asList(cell, extrapolated))) {
            XPathWrapper result = XPathWrapperActions.rowExtrapolation(new ArrayList<>(wrappers));
            // Steps that differ become *[*], and the result takes the length of the longer path
            // while keeping the TD step that both paths end with.
            assertEquals("#document[*]/HTML[1]/BODY[1]/*[*]/*[*]/TD[1]", result.toIndexedNamePathWithSlashes());
        }
        XPathWrapper paragraph = wrapper("#document", "-1", "HTML", "1", "BODY", "1", "DIV", "1", "P", "1");
        // The paragraph and the cell share the steps through BODY, and DefaultTruncator writes the
        // extrapolated path as //body[1].
        assertEquals("//body[1]", new XPathFormatter(new DefaultTruncator(), null, XPathFormatter.XPATH1, false)
                .format(XPathWrapperActions.rowExtrapolation(new ArrayList<>(Arrays.asList(paragraph, cell)))));
    }
}
