/*
 * Merges a multiset of DOM nodes into one node through a DOMFuser, then detaches each other node
 * from its parent so that only the fused node stays in the document.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.Multiset;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Fuses XML nodes using Fusers
 */
public class XMLFusionEngine {
    private DOMFuser domFuser;

    public XMLFusionEngine(DOMFuser domFuser) {
        this.domFuser = domFuser;
    }

    public XMLFusionEngine() {
    }

    public void doFusion(Document d, Multiset<Node> nodesToFuse) {
        // domFuser must be set, through the constructor or the setter, before this is called.
        Node fusedNode = domFuser.fuse(nodesToFuse);

        // remove the nodes that were not fused
        for (Node n : nodesToFuse.keySet()) {
            // isSameNode tests identity, so a node is kept only if the fuser returned that exact
            // node.
            if (!fusedNode.isSameNode(n)) n.getParentNode().removeChild(n);
        }
    }

    public DOMFuser getDomFuser() {
        return domFuser;
    }

    public void setDomFuser(DOMFuser domFuser) {
        this.domFuser = domFuser;
    }
}
