/*
 * Wraps a DOM element subtree in a tree of InspectedElement nodes and uses it to find sibling
 * elements that look alike. The tree keeps only child elements with visible text that every
 * HtmlFilter accepts. Each constructor call builds its kept children recursively, records them in
 * document order and grouped by node name, and finally maps every element of its subtree to its
 * node. Sibling similarity is judged from that grouping, from each node's set of root-to-leaf name
 * paths, and from ids, classes and the name path back to the tree's root.
 */
package be.dradenia.telin.tools.configuration.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InspectedElement {

    /**
     * Null only for the node built by a public constructor, so lengthToRoot and pathToRoot count
     * and name the steps up to that node, not up to the document root.
     */
    private final InspectedElement parent;
    /**
     * Kept children grouped by getNodeName, each list in document order. A name has a key only if
     * at least one child of that name survived the checks, so an empty map means no kept children.
     */
    private final HashMap<String, ArrayList<InspectedElement>> childFrequencyPerType;
    private final ArrayList<InspectedElement> children;
    private final Element element;
    /**
     * Holds this element and the element of every kept descendant, each mapped to its own node.
     */
    private final Map<Element, InspectedElement> index;
    private final String htmlId;
    private final List<String> htmlClasses;
    /**
     * The same list object is handed down to every descendant, so each node of the tree is judged
     * by the same filters.
     */
    private final List<HtmlFilter> filters;

    public InspectedElement(Element element) {
        // With an empty filter list passesFilters returns true for every child, so only the
        // nodeIsOfInterest checks prune the tree.
        this(element, null, new ArrayList<>());
    }

    public InspectedElement(Element element, List<HtmlFilter> filters) {
        this(element, null, filters);
    }

    private InspectedElement(Element element, InspectedElement parent, List<HtmlFilter> filters) {
        this.filters = filters;
        this.parent = parent;
        this.element = element;
        childFrequencyPerType = new HashMap<>();
        children = new ArrayList<>();
        htmlId = element.getAttribute("id");
        String classesString = element.getAttribute("class");
        // A null class list makes isSimilarTo fall back to ids; otherwise the attribute is split
        // on single spaces, e.g. "item big" gives [item, big].
        htmlClasses = (classesString == null ? null : Arrays.asList(element.getAttribute("class").split(" ")));
        NodeList _children = element.getChildNodes();
        // Text and comment nodes fail nodeIsOfInterest, and a child that is excluded or rejected
        // is dropped together with its whole subtree, since its descendants are only reachable
        // through it.
        for (int i = 0; i < _children.getLength(); i++) {
            Node _child = _children.item(i);
            if (nodeIsOfInterest(_child)) {
                Element child = (Element) _child;
                InspectedElement iC = new InspectedElement(child, this, filters);
                // The filters judge the child itself, so it is built before they run.
                if (!iC.passesFilters()) {
                    continue;
                }
                // Grouping by node name is what getSimilarChildren, evaluatePath and the
                // most-frequent queries read later.
                if (childFrequencyPerType.containsKey(child.getNodeName())) {
                    childFrequencyPerType.get(child.getNodeName()).add(iC);
                } else {
                    ArrayList<InspectedElement> iChild = new ArrayList<>();
                    iChild.add(iC);
                    childFrequencyPerType.put(child.getNodeName(), iChild);
                }
                children.add(iC);
            }
        }
        // Must run after the loop, because flatten walks the finished children list.
        index = flatten();
    }

    public List<HtmlFilter> getFilters() {
        return filters;
    }

    /**
     * A child is kept only if it is an element, its name is not excluded and it has visible text;
     * the constructor then asks every filter to accept it.
     */
    private boolean nodeIsOfInterest(Node node) {
        // The tests short-circuit in order, so the Jsoup parse in nodeContainsText only runs for
        // elements whose name is accepted.
        return node.getNodeType() == Node.ELEMENT_NODE
                && isAcceptedType(node.getNodeName())
                && nodeContainsText(node)
                && (node.hasChildNodes() || node.getNodeValue() != null);
    }

    /**
     * Stops at the first filter that rejects; with no filters the node passes.
     */
    private boolean passesFilters() {
        for (HtmlFilter htmlFilter : filters) {
            if (!htmlFilter.accept(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Jsoup.parse(...).text() parses the raw text as HTML and returns it with whitespace collapsed
     * and trimmed, so content such as "\n   " becomes empty and the node counts as having no text.
     */
    private boolean nodeContainsText(Node node) {
        if (node.getTextContent() != null && !node.getTextContent().isEmpty()) {
            String clean = Jsoup.parse(node.getTextContent()).text();
            if (clean != null && !clean.isEmpty()) {
                return true;
            }

        }
        return false;
    }

    public String getHtmlId() {
        return htmlId;
    }

    public List<String> getHtmlClasses() {
        return htmlClasses;
    }

    public ArrayList<InspectedElement> getChildren() {
        return children;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Returns 0 when no child was kept; getSimilarChildren treats a result below 2 as nothing to
     * cluster.
     */
    public int getMostFrequentChildCount() {
        int max = 0;
        for (ArrayList<InspectedElement> iNodes : childFrequencyPerType.values()) {
            if (iNodes.size() > max) {
                max = iNodes.size();
            }
        }
        return max;
    }

    /**
     * Only a strictly larger group replaces the current choice, so among groups of equal size the
     * first one met in HashMap order wins, which is not document order. With no kept children the
     * map is empty and null is returned.
     */
    public ArrayList<InspectedElement> getMostFrequentChildInspectedNodes() {
        String mostFrequentType = "";
        int mostFrequentCount = 0;
        for (Map.Entry<String, ArrayList<InspectedElement>> entry : childFrequencyPerType.entrySet()) {
            if (entry.getValue().size() > mostFrequentCount) {
                mostFrequentCount = entry.getValue().size();
                mostFrequentType = entry.getKey();
            }
        }
        return childFrequencyPerType.get(mostFrequentType);
    }

    /**
     * Turns the null of a node without kept children into an empty list.
     */
    public ArrayList<Element> getMostFrequentChildNodes() {
        ArrayList<Element> result = new ArrayList<>();
        ArrayList<InspectedElement> temp = getMostFrequentChildInspectedNodes();
        if (temp == null) {
            return result;
        }
        for (InspectedElement inspectedNode : temp) {
            result.add(inspectedNode.getElement());
        }
        return result;
    }

    /**
     * Names are compared ignoring case; a rejected name drops that element and everything below
     * it.
     */
    private boolean isAcceptedType(String type) {
        return !(type.equalsIgnoreCase("head")
                || type.equalsIgnoreCase("script")
                || type.equalsIgnoreCase("option")
                || type.equalsIgnoreCase("comment")
                || type.equalsIgnoreCase("b")
                || type.equalsIgnoreCase("noscript")
                || type.equalsIgnoreCase("meta"));
    }

    /**
     * Each root-to-leaf path is joined with ";", e.g. [li, a, span] becomes "li;a;span", so
     * getSimilarChildren can intersect two trees by whole paths.
     */
    public HashSet<String> getMinimalSubtreeAsStrings() {
        HashSet<String> minimalSubtreeStrings = new HashSet<>();
        HashSet<ArrayList<String>> minimalSubtree = new HashSet<>();
        getMinimalSubtreeRec(minimalSubtree, new ArrayList<>());
        for (ArrayList<String> subtree : minimalSubtree) {
            StringBuilder sb = new StringBuilder();
            for (String n : subtree) {
                if (sb.length() != 0) {
                    sb.append(";");
                }
                sb.append(n);
            }
            minimalSubtreeStrings.add(sb.toString());
        }
        return minimalSubtreeStrings;
    }

    /**
     * Each entry is one name path from this node down to a leaf that has text; equal paths from
     * different leaves collapse into one entry.
     */
    public HashSet<ArrayList<String>> getMinimalSubtree() {
        HashSet<ArrayList<String>> minimalSubtree = new HashSet<>();
        getMinimalSubtreeRec(minimalSubtree, new ArrayList<>());
        return minimalSubtree;
    }

    /**
     * Each call copies the trail before appending, so sibling branches never share or alter one
     * list. A node without kept children is recorded only if its raw text content is non-empty; a
     * node with children records nothing itself and defers to them.
     */
    private void getMinimalSubtreeRec(HashSet<ArrayList<String>> set, ArrayList<String> trail) {
        ArrayList<String> appended = new ArrayList<>(trail);
        appended.add(element.getNodeName());
        if (children.isEmpty() && element.getTextContent() != null && !element.getTextContent().isEmpty()) {
            set.add(appended);
        } else {
            for (InspectedElement inspectedNode : children) {
                inspectedNode.getMinimalSubtreeRec(set, appended);
            }
        }
    }

    /**
     * Matches the exact node name string, among kept children only.
     */
    public boolean containsChildOfType(String type) {
        return childFrequencyPerType.containsKey(type);
    }

    /**
     * Index 0 of the path is skipped because it stands for this node itself, as in the paths from
     * getMinimalSubtree. Example: on a div, [div, ul, li] visits each kept ul child and collects
     * the li elements kept below those uls.
     */
    public ArrayList<Node> evaluatePath(ArrayList<String> path) {
        return evaluatePathRec(path, 1);
    }

    /**
     * A path of length 0 or 1 gives an empty list. Each step follows only kept children whose
     * names match exactly; a name missing at any step yields nothing for that branch.
     */
    private ArrayList<Node> evaluatePathRec(ArrayList<String> path, int index) {
        if (index >= path.size()) {
            return new ArrayList<>();
        }
        if (index == path.size() - 1) {
            ArrayList<Node> c = new ArrayList<>();
            if (childFrequencyPerType.containsKey(path.get(index))) {
                for (InspectedElement inspectedNode : childFrequencyPerType.get(path.get(index))) {
                    c.add(inspectedNode.getElement());
                }
            }
            return c;
        } else {
            ArrayList<Node> result = new ArrayList<>();
            if (childFrequencyPerType.containsKey(path.get(index))) {
                for (InspectedElement inspectedNode : childFrequencyPerType.get(path.get(index))) {
                    for (Node inter : inspectedNode.evaluatePathRec(path, index + 1)) {
                        result.add(inter);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Recurses into each child and merges the maps, so every element of the subtree is mapped to
     * its node.
     */
    private Map<Element, InspectedElement> flatten() {
        Map<Element, InspectedElement> flatMap = new HashMap<>();
        flatMap.put(element, this);
        for (InspectedElement child : children) {
            flatMap.putAll(child.flatten());
        }
        return flatMap;
    }

    /**
     * Only the direct children of this node are compared; deeper levels are not clustered here.
     */
    public ArrayList<ArrayList<InspectedElement>> getSimilarChildren() {
        if (getMostFrequentChildCount() < 2) {
            return new ArrayList<>();
        }
        ArrayList<ArrayList<InspectedElement>> similarClusters = new ArrayList<>();
        for (ArrayList<InspectedElement> childrenOfSameType : childFrequencyPerType.values()) {
            if (childrenOfSameType.size() > 1) {
                // The key is the tree set of the cluster's first member. An IdentityHashMap keeps
                // one entry per cluster even when two clusters have equal sets, which a map keyed
                // by set contents would merge by overwriting on put.
                Map<HashSet<String>, ArrayList<InspectedElement>> clusters = new IdentityHashMap<>();
                for (int i = 0; i < childrenOfSameType.size(); i++) {
                    InspectedElement child = childrenOfSameType.get(i);
                    HashSet<String> referenceTree = child.getMinimalSubtreeAsStrings();
                    boolean added = false;
                    // A child joins the first cluster whose key shares at least one path string
                    // with its own tree and whose first member isSimilarTo it. Example: li
                    // children with trees {li;a}, {li;a}, {li;span}: the second joins the first if
                    // similar, and the third shares no path and starts its own cluster.
                    // IdentityHashMap order is unspecified, so when several clusters qualify the
                    // choice is not fixed.
                    for (Map.Entry<HashSet<String>, ArrayList<InspectedElement>> entry : clusters.entrySet()) {
                        HashSet<String> copiedTree = new HashSet<>(referenceTree);
                        copiedTree.retainAll(entry.getKey());
                        if (!copiedTree.isEmpty()) {
                            if (child.isSimilarTo(entry.getValue().get(0))) {
                                entry.getValue().add(child);
                                added = true;
                                break;
                            }
                        }
                    }
                    if (!added) {
                        ArrayList<InspectedElement> members = new ArrayList<>();
                        members.add(child);
                        clusters.put(referenceTree, members);
                    }
                }
                // Single-member clusters are dropped, so in the example above only the two li;a
                // children are returned.
                for (ArrayList<InspectedElement> cluster : clusters.values()) {
                    if (cluster.size() > 1) {
                        similarClusters.add(cluster);
                    }
                }
            }
        }
        return similarClusters;
    }

    /**
     * Runs the full clustering on every call.
     */
    public boolean hasSimilarChildren() {
        return !getSimilarChildren().isEmpty();
    }

    public boolean isElementNode() {
        // The field is typed Element, so this is true whenever element is non-null.
        return this.element instanceof Element;
    }

    /**
     * Every branch also requires the same node name, equal depth (an integer difference below 1
     * means zero) and the same name path to the root. Classes are compared when both nodes have a
     * class list, otherwise ids when both have one, otherwise only name and position count.
     */
    public boolean isSimilarTo(InspectedElement iElement) {
        if (this.isElementNode() && iElement.isElementNode()) {
            if (htmlClasses == null || iElement.getHtmlClasses() == null) {
                if (htmlId == null || iElement.getHtmlId() == null) {
                    return element.getNodeName().equals(iElement.getElement().getNodeName())
                            && Math.abs(this.lengthToRoot() - iElement.lengthToRoot()) < 1
                            && this.pathToRoot().equals(iElement.pathToRoot());
                } else {
                    return element.getNodeName().equals(iElement.getElement().getNodeName())
                            && htmlId.equals(iElement.getHtmlId())
                            && Math.abs(this.lengthToRoot() - iElement.lengthToRoot()) < 1
                            && this.pathToRoot().equals(iElement.pathToRoot());
                }
            } else {
                return element.getNodeName().equals(iElement.getElement().getNodeName())
                        && haveSimilarClass(iElement)
                        && Math.abs(this.lengthToRoot() - iElement.lengthToRoot()) < 1
                        && this.pathToRoot().equals(iElement.pathToRoot());
            }
        }
        return false;
    }

    /**
     * Returns true on the first class of the other node found in this node's list. This node's
     * list must be non-null, which isSimilarTo ensures before calling.
     */
    public boolean haveSimilarClass(InspectedElement iElement) {
        for (String htmlClass : iElement.getHtmlClasses()) {
            if (htmlClasses.contains(htmlClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as nodeContainsText, applied to this node's own element.
     */
    public boolean containsText() {
        if (element.getTextContent() != null && !element.getTextContent().isEmpty()) {
            String cleanText = Jsoup.parse(element.getTextContent()).text();
            if (cleanText != null && !cleanText.isEmpty()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Pre-order: this node first, then each child's subtree in document order. Example: a div with
     * children ul(li) and p gives [div, ul, li, p].
     */
    public List<InspectedElement> makeFlat() {
        List<InspectedElement> flattened = new ArrayList<>();
        flattened.add(this);
        if (!children.isEmpty()) {
            for (InspectedElement child : children) {
                flattened.addAll(child.makeFlat());
            }
        }
        return flattened;
    }

    /**
     * The root gives 0, its kept children 1, and so on down.
     */
    public int lengthToRoot() {
        return parent == null ? 0 : 1 + parent.lengthToRoot();
    }

    /**
     * Counts this node and all kept descendants; a leaf counts 1.
     */
    public int subtreeSize() {
        if (children.isEmpty()) {
            return 1;
        }
        int size = 1;
        for (InspectedElement inspectedElement : children) {
            size += inspectedElement.subtreeSize();
        }
        return size;
    }

    /**
     * Names joined with "/" from the tree's root down, e.g. "body/div/ul" when the tree was built
     * on body.
     */
    public String pathToRoot() {
        return parent == null ? element.getNodeName() : parent.pathToRoot() + "/" + element.getNodeName();
    }

    @Override
    public String toString() {
        // Recomputes the path and the subtree size recursively on each call.
        return "InspectedElement:"
                + "\n\tnode=" + element.getNodeName()
                + "\n\thtmlId=" + htmlId
                + "\n\thtmlClasses=" + htmlClasses
                + "\n\tpath to root=" + pathToRoot()
                + "\n\tsubtree size=" + subtreeSize();
    }

}
