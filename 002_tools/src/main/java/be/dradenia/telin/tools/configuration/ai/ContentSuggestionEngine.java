package be.dradenia.telin.tools.configuration.ai;

import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperActions;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static heuristics over a DOM tree. They propose repeating item elements, the paths those items
 * share, and clusters of similar elements.
 */
public class ContentSuggestionEngine {
    /**
     * Returns the most frequent child nodes of the node that has the highest number of children of the same type.
     * 
     * @param context the element from which the elements have to be suggested.
     * @return the most frequent child nodes of the node that has the highest number of children of the same type.
     * Returns null if there is no such node.
     */
    public static ArrayList<Element> suggestItems(Element context){
        // Visits every descendant breadth-first. The strict ">" keeps the first node reaching a
        // count, so on ties the shallowest node wins. Because mostFrequent starts at 0, null is
        // returned only when no node reports a count of at least 1.
        InspectedElement root = new InspectedElement(context);        
        int mostFrequent = 0;
        InspectedElement nodeWithMostChildrenOfOneType = null;

        // use breadth first search
        LinkedList<InspectedElement> toCheck = new LinkedList<>();
        toCheck.add(root);
        
        // pop takes from the head and add appends at the tail, which keeps the search
        // breadth-first.
        while (!toCheck.isEmpty()) {
            InspectedElement iNode = toCheck.pop();
            if (iNode.getMostFrequentChildCount() > mostFrequent) {
                mostFrequent = iNode.getMostFrequentChildCount();
                nodeWithMostChildrenOfOneType = iNode;
            }
            for (InspectedElement toInspect:iNode.getChildren()) {
                toCheck.add(toInspect);
            }
        }
        
        if (nodeWithMostChildrenOfOneType == null) {
            return null;
        }
        
        return nodeWithMostChildrenOfOneType.getMostFrequentChildNodes();
    }
    
    /**
     * Returns suggestions based on the given nodes.
     * Attributes of the given nodes should score high.
     * 
     * @param nodes the nodes of which the attributes should be given.
     * @return suggestions based on the given nodes.
     */
    public static ArrayList<Node> suggestAttributes(List<Element> nodes) {
        // Null or empty input returns null, not an empty list.
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        
        // At least two elements are needed. A single element also returns null.
        if (nodes.size() == 1) {
            return null;
        }
        
        // fill list of iNodes
        ArrayList<InspectedElement> iNodes = new ArrayList<>();
        for (Element node:nodes) {
            iNodes.add(new InspectedElement(node));
        }
        
        // get possible attributes locations
        HashSet<String> minimalTree = iNodes.get(0).getMinimalSubtreeAsStrings();
        for (InspectedElement iNode:iNodes) {
            minimalTree.retainAll(iNode.getMinimalSubtreeAsStrings());
        }
        
        // get possible attributes
        ArrayList<Node> possibleAttributes = new ArrayList<>();
        for (String path:minimalTree) {
            // Each kept path is split on ";" into steps and evaluated from the first element only.
            // The returned nodes therefore all belong to that element.
            for (Node node:iNodes.get(0).evaluatePath(new ArrayList<String>(Arrays.asList(path.split(";"))))) {
                possibleAttributes.add(node);
            }
        }
        return possibleAttributes;
    }
    
    /**
     * Returns true if the given nodes are similar.
     * 
     * @param nodes given nodes to compare.
     * @return true if the given nodes are similar.
     */
    public static boolean areSimilarNodes(List<Element> nodes) {
        ArrayList<XPathWrapper> wrappers = new ArrayList<>();
        for (Node node : nodes) {
            wrappers.add(XPathWrapperFactory.createXPathWrapper(node));
        }

        XPathWrapperActions.rowExtrapolation(wrappers);
        // Precondition: nodes holds at least two elements, since suggestAttributes returns null
        // for fewer.
        return !suggestAttributes(nodes).isEmpty();
    }
    
    
    /**
     * Return a list of different lists of nodes that have a similar minimal subtree and similar CSS classes.
     * 
     * @return a list of different lists of nodes that have a similar minimal subtree and similar CSS classes.
     */
    public static ArrayList<ArrayList<Node>> findHighestItemsWithSimilarSubtreeAndClass(Element context) {
        // The breadth-first search stops at the first node with similar children, so the clusters
        // closest to the root are returned. An empty list means no node had any.
        InspectedElement root = new InspectedElement(context);
        LinkedList<InspectedElement> toCheck = new LinkedList<>();
        toCheck.add(root);
        
        while (!toCheck.isEmpty()) {
            InspectedElement node = toCheck.pop();
            
            ArrayList<ArrayList<InspectedElement>> similarChildren =  node.getSimilarChildren();
           
            if (!similarChildren.isEmpty()) {
                
                ArrayList<ArrayList<Node>> similarNodes = new ArrayList<>();
                for (ArrayList<InspectedElement> cluster:similarChildren) {
                    ArrayList<Node> nodeCluster = new ArrayList<>();
                    for (InspectedElement iNode:cluster) {
                        nodeCluster.add(iNode.getElement());
                    }
                    similarNodes.add(nodeCluster);
                }            
                return similarNodes;
            }
            toCheck.addAll(node.getChildren());
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Returns all clusters of similar elements, ordered on a weighted score of subtree and cluster size.
     * 
     * @param context the context to search in
     * @return all clusters of similar elements, ordered on a weighted score of subtree and cluster size.
     */
    public static List<List<InspectedElement>> getAllSimilarElementClusters(Element context, List<HtmlFilter> filters) {
        // Clusters with a single member are dropped before ordering.
        List<List<InspectedElement>> similarClusters = new ArrayList<>();
        Map<HashSet<String>, ArrayList<InspectedElement>> clusters = clusterByClassAndSimilarSubtree(getAllElementsFlat(context, filters));

        for (Map.Entry<HashSet<String>, ArrayList<InspectedElement>> cluster : clusters.entrySet()) {
            if (cluster.getValue().size() > 1) {
                similarClusters.add(cluster.getValue());
            }
        }
        
        // Weighs subtree size at 0.7 against cluster size at 0.3. For example, subtree 10 and
        // cluster size 4 give 7 + 1.2 = 8.2.
        double alpha = 0.7;
        int amountOfClusters = similarClusters.size();
        List<List<InspectedElement>> orderedClusters = new ArrayList<>();
        double largest = 0;
        List<InspectedElement> closest = null;
        
        // Each pass moves one cluster into orderedClusters, so the loop runs exactly
        // amountOfClusters times.
        while(orderedClusters.size() != amountOfClusters) {
            largest = 0;
            closest = null;
            for (List<InspectedElement> cluster:similarClusters) {
                for (InspectedElement inspectedElement:cluster) {
                    if( inspectedElement.subtreeSize() * alpha + (1 - alpha) * cluster.size() > largest) {
                        largest = inspectedElement.subtreeSize() * alpha + (1 - alpha) * cluster.size();
                        closest = cluster;
                    }
                }
            }
            
            similarClusters.remove(closest);
            orderedClusters.add(closest);
        } 
        
        return orderedClusters;
    }

    /**
     * Takes a list of elements and clusters them based on class and similarity of the minimal subtree.
     * 
     * @param elements list of elments to cluster
     * @return The resulting clusters.
     */
    private static Map<HashSet<String>, ArrayList<InspectedElement>> clusterByClassAndSimilarSubtree(List<InspectedElement> elements) {
        // An element joins the first cluster whose key shares at least one subtree path and whose
        // first member it is similar to. Otherwise it starts a new cluster keyed by its own
        // subtree. Which cluster is tried first follows HashMap order.
        Map<HashSet<String>, ArrayList<InspectedElement>> clusters = new HashMap<>();
        
        for (InspectedElement child : elements) {
            HashSet<String> referenceTree = child.getMinimalSubtreeAsStrings();
            boolean added = false;
            
            for (Map.Entry<HashSet<String>, ArrayList<InspectedElement>> cluster : clusters.entrySet()) {
                // Intersect a copy so retainAll never alters a map key. Mutating a key would break
                // its HashMap lookup.
                HashSet<String> copiedTree = new HashSet<>(referenceTree);
                copiedTree.retainAll(cluster.getKey());
                
                if (!copiedTree.isEmpty() && child.isSimilarTo(cluster.getValue().get(0))) {
                    cluster.getValue().add(child);
                    added = true;
                    break;
                }
            }
            
            if (!added) {
                ArrayList<InspectedElement> members = new ArrayList<>();
                members.add(child);
                clusters.put(referenceTree, members);
            }
        }
        
        return clusters;
    }

    /**
     * Converts the context element to a flat list of filtered elements.
     * 
     * @param context the context to search in.
     * @return a list of elements
     */
    private static List<InspectedElement> getAllElementsFlat(Element context, List<HtmlFilter> filters) {
        return flatten(new InspectedElement(context, filters));
    }

    /**
     * Return all children of the node as a list with InspectedElements
     */
    private static List<InspectedElement> flatten(InspectedElement iNode) {
        return iNode.makeFlat();
    }
}
