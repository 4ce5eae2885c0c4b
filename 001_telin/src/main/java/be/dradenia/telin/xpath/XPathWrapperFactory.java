package be.dradenia.telin.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XPathWrapperFactory 
{
    /**
    * Returns an XPathWrapper for the given leafnode, containing the leaf and all of its ancestors with their child
    * indices.
    * 
    * @param leaf the leafnode
    * @return an XPathWrapper
    */
    public static XPathWrapper createXPathWrapper(Node leaf)
    {
        XPathWrapper wrapper = new XPathWrapper();
        
        ArrayList<XPathWrapperItem> items = new ArrayList<XPathWrapperItem>();
        // leaf should have an index, otherwise it can't be present in the DOM
        Node current = leaf;

        // The leaf is added first. Each ancestor is then inserted at the front, so the list runs
        // from the top node down to the leaf.
        int index = NodeOperators.childIndex(leaf);
        items.add(new XPathWrapperItem(leaf.getNodeName(), index));

        // The loop stops only at a node with no parent, so the top node of the tree, such as the
        // Document node, is included as the first item.
        while((current = current.getParentNode()) != null)//we won't need to know a parent's siblings, since they will be present in the XPath of child -> less work
        {
            index = NodeOperators.childIndex(current);
            items.add(0, new XPathWrapperItem(current.getNodeName(), index));
        }

        wrapper.setItems(items);

        return wrapper;
    }
}
