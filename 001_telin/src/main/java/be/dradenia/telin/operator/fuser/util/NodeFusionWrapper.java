/*
 * Wraps a DOM node so that fusers compare nodes by content rather than by identity. Two wrappers
 * are equal when their nodes share name, attributes and text content.
 */
package be.dradenia.telin.operator.fuser.util;

import be.dradenia.telin.xpath.NodeOperators;

import java.util.Objects;

import org.w3c.dom.Node;

/**
 * Wrapper for a Node to allow for uncertain comparison of nodes in
 * fuser operators
 */
public class NodeFusionWrapper {
    private Node node;

    public NodeFusionWrapper(Node node) {
        this.node = node;
    }

    @Override
    public boolean equals(Object o) {
        // our standard equality measure: compare node name, attributes names and values, and text content
        if (o == null || !(o instanceof NodeFusionWrapper)) return false;
        NodeFusionWrapper w = (NodeFusionWrapper) o;
        // A null node equals only another null node.
        if ((node != null && w.getNode() == null) || (node == null && w.getNode() != null)) return false;
        if (node == null && w.getNode() == null) return true;
        if (!NodeOperators.name(node).equals(NodeOperators.name(w.getNode()))) return false;
        // Attributes match when neither node has any, or when the converted attribute collections
        // are equal.
        if (!(!node.hasAttributes() && !w.getNode().hasAttributes() || (node.getAttributes() != null && NodeOperators.convertNodeAttributes(node).equals(NodeOperators.convertNodeAttributes(w.getNode()))))) {
            return false;
        }
        // Text matches when both texts are null or both are equal.
        if (NodeOperators.getTextContent(node) == null && NodeOperators.getTextContent(w.getNode()) == null || NodeOperators.getTextContent(node) != null && NodeOperators.getTextContent(node).equals(NodeOperators.getTextContent(w.getNode()))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The name is left out of the hash, which stays consistent with equals because equal
        // wrappers also share attributes and text.
        hash = 79 * hash + Objects.hashCode(NodeOperators.convertNodeAttributes(node));
        hash = 79 * hash + Objects.hashCode(NodeOperators.getTextContent(node));
        return hash;
    }

    public Node getNode() {
        return node;
    }

}
