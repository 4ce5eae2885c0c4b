/*
 * Fuses several versions of a DOM node into one by editing one of the sources in place. fuse takes
 * the first distinct source node as the result, writes the attribute fuser's output onto it as
 * attributes, and sets its node value from the content fuser's output. fuseChildren then groups
 * the sources' children by name, lets the child fuser choose which wrapped children to keep for
 * each name, attaches them and recurses. The three injected fusers and the leaveOutEmptyMultisets
 * flag are the only state, and copy carries all four over.
 */
package be.dradenia.telin.operator.fuser;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.datastructure.Multiset;
import be.dradenia.telin.operator.Fuser;
import be.dradenia.telin.operator.fuser.util.NodeFusionWrapper;
import be.dradenia.telin.xpath.NodeOperators;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fuses a multiset of DOM nodes into one node, fusing the attributes, the content and,
 * recursively, the children.
 */
public class DOMFuser extends Fuser<Node> {

    /**
     * Receives one attribute map per distinct source node and returns the attribute map written
     * onto the result.
     */
    private Fuser<ComplexObject> attributeFuser;
    private Fuser<String> contentFuser;
    /**
     * Receives, for one child name, one multiset of wrapped children per source and returns the
     * wrappers to keep.
     */
    private Fuser<Multiset<NodeFusionWrapper>> childFuser;
    /**
     * When true, sources with no child of the current name are not passed to the child fuser at
     * all.
     */
    private boolean leaveOutEmptyMultisets = true;

    public DOMFuser(Fuser<ComplexObject> attributeFuser, Fuser<String> contentFuser,
            Fuser<Multiset<NodeFusionWrapper>> childFuser) {
        this.attributeFuser = attributeFuser;
        this.contentFuser = contentFuser;
        this.childFuser = childFuser;
    }

    @Override
    public Node fuse(Multiset<Node> sources) {
        // The result is whichever distinct node the multiset's key iteration yields first, so that
        // source is modified in place. If sources is empty this is null.
        Node fusedNode = select(sources);
        /* Fuse attributes at the top-level. */
        Multiset<ComplexObject> attributeSources = extractAttributes(sources);
        ComplexObject fAttributes = attributeFuser.fuse(attributeSources);
        // Each fused attribute is cast to String before it is set, and the result node is cast to
        // Element.
        for (String attribute : fAttributes.keySet()) {
            // Fused values are written onto the selected node; an attribute that only another
            // source carries is added to it.
            ((Element) fusedNode).setAttribute(attribute, (String) fAttributes.get(attribute));
        }
        /* Fuse content of elements/nodes. */
        Multiset<String> contentSources = extractContent(sources);
        String fContent = contentFuser.fuse(contentSources);
        fusedNode.setNodeValue(fContent);
        /* Fuse the children recursively. */
        fuseChildren(fusedNode, sources);
        return fusedNode;
    }

    /*
     * Replaces the children of parent by the fusion of the sources' children, grouped by name.
     */
    private void fuseChildren(Node parent, Multiset<Node> sources) {
        // Children must be gathered before the clearing below, because the parent is usually one
        // of the sources and would otherwise lose its own children.
        Multiset<Multiset<Node>> sourceChildren = extractChildren(sources);
        parent.getChildNodes();
        // Always removes index 0 because the child NodeList is live and shrinks after each
        // removal.
        while (parent.getChildNodes().getLength() > 0) {
            parent.removeChild(parent.getChildNodes().item(0));
        }
        // A HashSet, so the rebuilt children are grouped by name in hash order, not in their order
        // in the sources.
        Set<String> names = new HashSet<>();
        for (Multiset<Node> childSet : sourceChildren.keySet()) {
            for (Node n : childSet.keySet()) {
                names.add(NodeOperators.name(n));
            }
        }
        for (String name : names) {
            Multiset<Multiset<NodeFusionWrapper>> wrappedChildSelection = new Multiset<>();
            for (Multiset<Node> childSet : sourceChildren.keySet()) {
                Multiset<NodeFusionWrapper> wrappedSelection = new Multiset<>();
                for (Node n : childSet.keySet()) {
                    if (NodeOperators.name(n).equals(name)) {
                        NodeFusionWrapper wrapper = new NodeFusionWrapper(n);
                        wrappedSelection.add(wrapper);
                    }
                }
                if (leaveOutEmptyMultisets && wrappedSelection.cardinality() <= 0) {
                    continue;
                }
                wrappedChildSelection.add(wrappedSelection);
            }
            // Example: with two sources holding children named a, b and a, the name a yields two
            // inner multisets and b one, or two with the empty one kept when
            // leaveOutEmptyMultisets is false.
            Multiset<NodeFusionWrapper> fusedChildren = childFuser.fuse(wrappedChildSelection);
            for (NodeFusionWrapper fusedWrapper : fusedChildren.keySet()) {
                // Gathers every source child whose wrapper equals the chosen one; these become the
                // sources for that child's own children.
                Multiset<Node> recursiveSources = new Multiset<>();
                for (Multiset<Node> childSet : sourceChildren.keySet()) {
                    for (Node n : childSet.keySet()) {
                        NodeFusionWrapper wrapper = new NodeFusionWrapper(n);
                        if (fusedWrapper.equals(wrapper)) {
                            recursiveSources.add(n);
                        }
                    }
                }
                Node n = fusedWrapper.getNode();
                Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent
                        : parent.getOwnerDocument();
                // A node from another document must be imported, a deep copy, before it can be
                // appended here.
                if (doc != null && n.getOwnerDocument() != doc) {
                    n = doc.importNode(n, true);
                }
                // Within one document, appendChild detaches n from its previous parent, so a child
                // chosen from another source moves rather than being copied.
                parent.appendChild(n);
                // Below the top level only children are rebuilt; the kept child keeps its own
                // attributes and content.
                fuseChildren(n, recursiveSources);
            }
        }
    }

    /**
     * Only distinct nodes are read, so a node present several times in the multiset contributes
     * once.
     */
    private Multiset<ComplexObject> extractAttributes(Multiset<Node> sources) {
        Multiset<ComplexObject> topLevelSources = new Multiset<>();
        for (Node n : sources.keySet()) {
            topLevelSources.add(NodeOperators.convertNodeAttributes(n));
        }
        return topLevelSources;
    }

    private Multiset<String> extractContent(Multiset<Node> sources) {
        Multiset<String> contentSources = new Multiset<>();
        for (Node n : sources.keySet()) {
            contentSources.add(n.getNodeValue());
        }
        return contentSources;
    }

    /**
     * Builds one multiset per distinct source, holding its direct children in document order.
     */
    private Multiset<Multiset<Node>> extractChildren(Multiset<Node> sources) {
        Multiset<Multiset<Node>> childSources = new Multiset<>();
        for (Node n : sources.keySet()) {
            Multiset<Node> children = new Multiset<>();
            for (int i = 0; i < n.getChildNodes().getLength(); i++) {
                Node child = n.getChildNodes().item(i);
                children.add(child);
            }
            childSources.add(children);
        }
        return childSources;
    }

    private Node select(Multiset<Node> sources) {
        Iterator<Node> iterator = sources.keySet().iterator();
        if (iterator.hasNext()) {
            Node n = iterator.next();
            return n;
        }
        return null;
    }

    public Fuser<ComplexObject> getAttributeFuser() {
        return attributeFuser;
    }

    public void setAttributeFuser(Fuser<ComplexObject> attributeFuser) {
        this.attributeFuser = attributeFuser;
    }

    public Fuser<String> getContentFuser() {
        return contentFuser;
    }

    public void setContentFuser(Fuser<String> contentFuser) {
        this.contentFuser = contentFuser;
    }

    public Fuser<Multiset<NodeFusionWrapper>> getChildFuser() {
        return childFuser;
    }

    public void setChildFuser(Fuser<Multiset<NodeFusionWrapper>> childFuser) {
        this.childFuser = childFuser;
    }

    public boolean isLeaveOutEmptyMultisets() {
        return leaveOutEmptyMultisets;
    }

    public void setLeaveOutEmptyMultisets(boolean leaveOutEmptyMultisets) {
        this.leaveOutEmptyMultisets = leaveOutEmptyMultisets;
    }

    @Override
    public Fuser<Node> copy() {
        // The three fusers are copied through their own copy methods.
        DOMFuser copy = new DOMFuser(this.attributeFuser.copy(), this.contentFuser.copy(),
                this.childFuser.copy());
        copy.setLeaveOutEmptyMultisets(this.leaveOutEmptyMultisets);
        return copy;
    }
}
