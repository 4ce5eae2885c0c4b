package be.dradenia.telin.xpath;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains all routines to acquire information and properties of nodes.
 */
public class NodeOperators {

    /**
     * Returns the position of the child among the siblings with the same node name, counting from 1.
     * This way, the child can be addressed via an XPath expression.
     *
     * @param child the node whose index is to be calculated.
     * @return the index of the child, or -1 if it has no parent.
     */
    public static int childIndex(Node child) {
        Node parent = child.getParentNode();
        if (parent != null) {
            NodeList children = parent.getChildNodes();
            int nameCounter = 0;
            for (int i = 0; i < children.getLength(); i++) {
                // Every sibling with the same node name is counted, whatever its type. Text nodes
                // all share the name "#text".
                if (children.item(i) != null) {
                    // Counted before the equality check, so the result is 1-based like XPath indices
                    if (children.item(i).getNodeName().equals(child.getNodeName())) {
                        nameCounter++;
                    }

                    if (children.item(i).equals(child)) {
                        return nameCounter;
                    }
                }
            }
        }

        return -1;
    }

    public static ArrayList<String> extractNamePath(ArrayList<Node> path) {
        ArrayList<String> namePath = new ArrayList<String>();
        for (Node n : path) {
            namePath.add(NodeOperators.name(n));
        }

        return namePath;
    }

    /**
     * Ordered from the top ancestor, the Document node when the tree is attached, down to the
     * leaf.
     */
    public static ArrayList<Node> makePath(Node leaf) {
        ArrayList<Node> path = new ArrayList<Node>();
        addParentNode(leaf, path);
        Collections.reverse(path);

        return path;
    }

    /**
     * A node without a parent, such as the Document node, gets index -1, and the formatter then
     * emits no predicate for it.
     */
    public static XPathWrapper wrap(List<Node> path) {
        XPathWrapper wrapper = new XPathWrapper();
        for (Node n : path) {
            wrapper.addItem(new XPathWrapperItem(name(n), childIndex(n)));
        }

        return wrapper;
    }

    /**
     * The recursion depth equals the node's depth in the tree.
     */
    private static void addParentNode(Node node, List<Node> path) {
        path.add(node);
        if (node.getParentNode() != null) {
            addParentNode(node.getParentNode(), path);
        }
    }

    /**
     * The local name is null for nodes created without namespace support, so the node name is used
     * instead.
     */
    public static String name(Node n) {
        return (n.getLocalName() == null) ? n.getNodeName() : n.getLocalName();
    }

    /**
     * Nodes other than elements have no attribute map and yield an empty object.
     */
    public static ComplexObject convertNodeAttributes(Node n) {
        ComplexObject o = new ComplexObject();
        if (n.getAttributes() != null) {
            for (int i = 0; i < n.getAttributes().getLength(); i++) {
                o.put(name(n.getAttributes().item(i)), n.getAttributes().item(i).getNodeValue());
            }
        }
        return o;
    }

    /**
     * Only the first direct text child is returned. Text inside child elements is ignored, unlike
     * Node.getTextContent.
     */
    public static String getTextContent(Node n) {
        if (n == null || !n.hasChildNodes()) {
            return null;
        }

        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            Node child = n.getChildNodes().item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                return child.getNodeValue();
            }
        }
        return null;
    }
}
