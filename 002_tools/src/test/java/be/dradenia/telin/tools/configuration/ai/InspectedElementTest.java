/*
 * Parses a small XHTML body with the JDK DOM parser and wraps it in an InspectedElement with only
 * an HtmlIdFilter. It checks that only the div with id main is kept as a child, still with both
 * paragraphs. The navbar div is dropped on its own without taking its sibling with it.
 */
package be.dradenia.telin.tools.configuration.ai;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filters of the suggestion engine judge each child element itself.
 */
public class InspectedElementTest {

    @Test
    public void filtersJudgeEachChild() throws Exception {
        String page = "<body><div id=\"navbar\"><p>a</p><p>b</p></div><div id=\"main\"><p>c</p><p>d</p></div></body>";
        Element body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<HtmlFilter> filters = new ArrayList<>();
        filters.add(new HtmlIdFilter());
        List<String> kept = new ArrayList<>();
        for (InspectedElement child : new InspectedElement(body, filters).getChildren()) {
            // Joins each kept child's id and child count, for example "main 2".
            kept.add(child.getHtmlId() + " " + child.getChildren().size());
        }
        assertEquals(List.of("main 2"), kept);
    }
}
