/*
 * Gives subclasses one helper that runs an XPath query over a whole DOM document and returns the
 * matching nodes. The query is compiled afresh on each call.
 */
package be.dradenia.telin.tools.extraction.document;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class Extractor {

    /**
     * Returns null, not an empty list, when the document is null, so callers check for null before
     * looping. A malformed query throws XPathExpressionException from compile.
     */
    protected static NodeList extract(Document document, String query) throws XPathExpressionException {
        if (document != null) {
            // Create XPathFactory object
            XPathFactory xPathfactory = XPathFactory.newInstance();

            // Create XPath object
            XPath xpath = xPathfactory.newXPath();

            // Create XPathExpression object
            XPathExpression expression = xpath.compile(query);

            // Evaluate expression result on XML document
            NodeList matchingNodes = (NodeList) expression.evaluate(document, XPathConstants.NODESET);

            return matchingNodes;
        }
        else {
            return null;
        }
    }
}
