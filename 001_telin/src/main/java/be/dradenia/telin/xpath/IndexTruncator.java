package be.dradenia.telin.xpath;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is an extended implementation of the DefaultTruncator that takes an integer as stopping criterion
 * for the XPath truncation. This way, the XPath expression is prevented from stepping out of an enclosing
 * element on the XPath.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "IndexTruncator")
@XmlRootElement(name = "IndexTruncator")
public class IndexTruncator extends DefaultTruncator {

    /**
     * The index to truncate upon.
     */
    @XmlAttribute
    private int index;

    @Override
    public int truncate(XPathWrapper wrapper) {
        List<XPathWrapperItem> items = wrapper.getItems();
        // The index is clamped to the last item, then raised to the HTML rule if lower. With 5
        // items, index 10 and HTML at 1, the result is max(2, 4) = 4.
        return Math.max(super.truncate(wrapper), Math.min(index, items.size() - 1));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
