/*
 * Collects the non-blank text nodes of a DOM document in document order and runs each one through
 * a TransformatorComposition of strings before returning it. The composition can be given at
 * construction or replaced later. The no-argument constructor creates a new one.
 */
package be.dradenia.telin.tools.extraction.document;

import be.dradenia.telin.operator.transformator.TransformatorComposition;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextExtractor extends Extractor {

    /**
     * Applied to every kept text value. Replacing it through the setter affects only later calls.
     */
    private TransformatorComposition<String> transformatorComposition;

    public TextExtractor() {
        transformatorComposition = new TransformatorComposition<String>();
    }

    public TextExtractor(TransformatorComposition<String> tc) {
        transformatorComposition = tc;
    }

    public TransformatorComposition<String> getTransformatorComposition() {
        return transformatorComposition;
    }

    public void setTransformatorComposition(TransformatorComposition<String> transformatorComposition) {
        this.transformatorComposition = transformatorComposition;
    }

    /**
     * Get all text in the document, ignoring all HTML junk around it.
     * @return
     */
    public ArrayList<String> getTextContent(Document document) throws XPathExpressionException {
        // //text() selects every text node in the document in document order, whatever element it
        // sits in.
        String query = "//text()";

        NodeList matchingNodes = extract(document, query);
        ArrayList<String> textContent = new ArrayList<String>();
        if (matchingNodes != null) {
            for (int i = 0; i < matchingNodes.getLength(); i++) {
                Node node = matchingNodes.item(i);
                if (node != null && node.getNodeType() == Node.TEXT_NODE) {
                    String value = node.getNodeValue();
                    // Whitespace-only nodes are skipped, but a kept value is passed to the
                    // transformation untrimmed. A null document yields an empty list.
                    if (value != null && !value.trim().isEmpty()) {
                        textContent.add(transformatorComposition.transform(value));
                    }
                }
            }
        }


        return textContent;
    }
}
