package be.dradenia.telin.xpath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the executor of XPath queries.
 */
public class XPathExecutor {

    private boolean ignoreEmptyContent;

    /**
     * With ignoreEmptyContent set, nodes whose text content is null or empty are dropped from
     * results. Whitespace-only text still passes.
     */
    public XPathExecutor(boolean ignoreEmptyContent) {
        this.ignoreEmptyContent = ignoreEmptyContent;
    }

    public XPathExecutor() {
        // Empty nodes are ignored by default.
        this(true);
    }

    public List<Node> execute(Node context, XPathFormatter formatter, XPathWrapper wrapper) throws XPathExpressionException {
        List<Node> matchingNodeList = new ArrayList<Node>();

        try {
            // Any exception, including formatting or compile errors, reaches the caller as an
            // XPathExpressionException, so an empty result means no matches.
            NodeList matchingNodes = execute(context, formatter.format(wrapper));
            for (int i = 0; i < matchingNodes.getLength(); i++) {
                Node matchingNode = matchingNodes.item(i);
                if (ignoreEmptyContent) {
                    if (matchingNode.getTextContent() != null && !matchingNode.getTextContent().isEmpty()) {
                        matchingNodeList.add(matchingNode);
                    }
                } else {
                    matchingNodeList.add(matchingNode);
                }

            }
            return matchingNodeList;
        } catch (XPathExpressionException e) {
            throw e;
        } catch (Exception e) {
            throw new XPathExpressionException(e);
        }
    }
    /**
     * Executes the XPath query 'xPathQuery' on the node 'context'.
     *
     * @param context   the context to execute the query on.
     * @param xPathQuery the XPath query.
     * @return the nodes that match the xPathQuery.
     * @throws XPathExpressionException
     */
    public NodeList execute(Node context, String xPathQuery) throws XPathExpressionException {
        // A new factory and compiled expression are created on every call.
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        XPathExpression expression = xpath.compile(xPathQuery);

        // The cast holds because NODESET is requested. An expression that does not return a
        // node-set throws XPathExpressionException.
        return (NodeList) expression.evaluate(context, XPathConstants.NODESET);
    }

    public boolean isIgnoreEmptyContent() {
        return ignoreEmptyContent;
    }

    public void setIgnoreEmptyContent(boolean ignoreEmptyContent) {
        this.ignoreEmptyContent = ignoreEmptyContent;
    }
}
