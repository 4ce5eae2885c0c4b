package be.dradenia.telin.xpath;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the default implementation of XPathTruncator. It removes recursively all nodes
 * tot the root node HTML.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "DefaultTruncator")
@XmlRootElement(name = "DefaultTruncator")
public class DefaultTruncator extends XPathTruncator {

    /**
     * Returns the index above which allnodes should be removed. In other words, it is the
     * index in the items list of the XPathWrapper of the node that is just below the root node.
     */
    @Override
    public int truncate(XPathWrapper wrapper) {
        List<XPathWrapperItem> items = wrapper.getItems();

        for (XPathWrapperItem item: items) {
            // The name is upper-cased before comparing, so "html" and "Html" also match. The first
            // HTML item in the list wins.
            if (item.getItemName().toUpperCase().equals("HTML")) {
                // Returns one past the HTML item, so HTML itself is dropped. For example,
                // [#document, HTML, BODY] gives 2.
                return items.indexOf(item) + 1;
            }
        }
        // Without an HTML item nothing is truncated and the path starts at the first item.
        return 0;
    }
}
