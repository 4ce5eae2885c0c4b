/*
 * Prints a DOM tree to standard output, visiting nodes depth first with one more space of indent
 * per level.
 */
package be.dradenia.telin.tools.utilities;

import org.w3c.dom.Node;

public class DOMTools {

	public static void printNode(Node node, int indent, int childIndex) {

		String indentstr = "";

		for (int i = 0; i < indent; i++) {
			indentstr += " ";
		}

		// Each line shows the node name, its index among its parent's children and its local name,
		// which is null for nodes not created namespace-aware.
		System.out.println(indentstr + "node: " + node.getNodeName()
				+ "[" + (childIndex) + "] " + "localname [" + node.getLocalName() + "] ");

		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			printNode(node.getChildNodes().item(i), indent + 1, i);
		}

	}

	public static void printNodeWithValues(Node node, int indent, int childIndex) {

		String indentstr = "";

		for (int i = 0; i < indent; i++) {
			indentstr += " ";
		}

		// Unlike printNode, the bracketed label repeats the node name, and the node value is
		// appended.
		System.out.println(indentstr + "node: " + node.getNodeName()
				+ "[" + (childIndex) + "] " + "localname [" + node.getNodeName() + "] value " + node.getNodeValue());

		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			printNodeWithValues(node.getChildNodes().item(i), indent + 1, i);
		}

	}
	
	public static void printNodeTextValues(Node node) {

		if (node == null) {
			return;
		}

		// An element's text content includes all descendant text, so the same text is printed
		// again by each child below it.
		if (node.getTextContent() != null) {
			System.out.println(node.getTextContent().trim());
		}

		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			printNodeTextValues(node.getChildNodes().item(i));
		}

	}

}
