package be.dradenia.telin.tools.configuration.ai;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.models.crawler.treeitems.LocationItem;
import be.dradenia.telin.xpath.XPathExecutor;
import be.dradenia.telin.xpath.XPathFormatter;
import be.dradenia.telin.xpath.XPathWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves LocationItems to elements. An absolute location is evaluated in the context directly. A
 * relative one is evaluated inside the matches of its parent chain.
 */
public class DocumentEvaluator {

    /**
     * Returns the first element satisfied by the XPathWrapper in the given Element
     * context. The NodeLocation contains a parent element the xpath
     * of the NodeLocation is evaluated when the NodeLocation is not absolute.
     *
     * @param toEvaluate the path to the element in the context
     * @param context the context to be searched
     * @return the first element satisfied by the XPathWrapper
     */
    public static Element evaluateFirstElement(LocationItem toEvaluate, Element context) {
        // Returns null when there is no location, when a relative location has no parent, or when
        // nothing matches.
        if (toEvaluate.hasLocation()) {
            if (toEvaluate.isAbsolute()) {
                List<Element> matches = evaluateInContext(toEvaluate.getLocation(), context);

                if (!matches.isEmpty()) {
                    return evaluateInContext(toEvaluate.getLocation(), context).get(0);
                }
            }
            else if (toEvaluate.hasParent()) {
                // Recurses up the parent chain, and each level continues from only the first
                // parent match. The chain has to end at an absolute location, or the result is
                // null.
                Element firstParent = evaluateFirstElement(toEvaluate.getParentKey(), context);
                if (firstParent != null) {
                    List<Element> matches = evaluateInContext(toEvaluate.getLocation(), firstParent);

                    if (!matches.isEmpty()) {
                        return matches.get(0);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns all elements satisfied by this NodeLocation in the given Element
     * context. If the parent is present, it's XPath is also evaluated.
     *
     * @param toEvaluate the path to the element in the context
     * @param context the context to be searched
     * @return an array of elements satisfying the path
     */
    public static List<Element> evaluateElements(LocationItem toEvaluate, Element context) {
        // Returns every match, and an empty list when nothing matches.
        return evaluateElement(toEvaluate, false, context);
    }

    /**
     * Returns all nodes satisfied by the XPathWrapper in the given Element
     * context. The NodeLocation contains a parent node the xpath
     * of the NodeLocation is evaluated when the NodeLocation is not absolute.
     * If the parent is present, it's also evaluated.
     *
     * @param toEvaluate the NodeLocation of interest
     * @param firstOnly indicates whether all nodes satisfied by the xpath
     * should be returned or only the first of the search
     * @param context the context to be searched
     * @return a list of nodes satisfied by the XPathWrapper
     */
    public static List<Element> evaluateElement(LocationItem toEvaluate, boolean firstOnly, Element context) {
        if (toEvaluate.hasLocation()) {
            if (toEvaluate.isAbsolute()) {
                List<Element> matches = evaluateInContext(toEvaluate.getLocation(), context);

                // With firstOnly, an absolute location is trimmed to its first match.
                if (firstOnly && !matches.isEmpty()) {
                    List<Element> first = new ArrayList<>();
                    first.add(matches.get(0));
                    return first;
                }
                return matches;
            }
            else if (toEvaluate.hasParent()) {
                List<Element> parents = evaluateElement(toEvaluate.getParentKey(), firstOnly, context);

                if (!parents.isEmpty()) {
                    if (firstOnly) {
                        // With firstOnly, only the first parent is used, but all of its child
                        // matches are returned, so the list can hold several elements.
                        return evaluateInContext(toEvaluate.getLocation(), parents.get(0));
                    }
                    else {
                        List<Element> all = new ArrayList<>();

                        // Results are appended in parent order, with no removal of duplicates.
                        for (Element parent : parents) {
                            List<Element> children = evaluateInContext(toEvaluate.getLocation(), parent);
                            all.addAll(children);
                        }

                        return all;
                    }
                }
            }
        }

        // Returns an empty list, never null.
        return new ArrayList<>();
    }

    /**
     * Evaluates XPathWrapper in the given context and returns all element nodes.
     *
     * @param xpath the XPathWrapper to evaluate
     * @param context the context in which the xpath should be evaluated
     * @return all elements in the context that satisfy the XPathWrapper
     */
    public static List<Element> evaluateInContext(XPathWrapper xpath, Node context) {
        // A null xpath or context gives an empty list.
        if (xpath != null && context != null) {
            XPathFormatter xf = new XPathFormatter();
            XPathExecutor xe = new XPathExecutor(false);
            try {
                List<Node> xtr = xe.execute(context, xf, xpath);
                List<Element> xct = new ArrayList<>();

                for (Node node : xtr) {
                    // Only Element results are kept. Text and attribute nodes matched by the
                    // expression are dropped.
                    if (node instanceof Element) {
                        xct.add((Element) node);
                    }
                }

                return xct;

            } catch (XPathExpressionException e) {
                // Expression errors are logged under BrowserController's logger and yield an empty
                // list. Callers cannot tell a failure from no match.
                Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return new ArrayList<>();
    }
}
