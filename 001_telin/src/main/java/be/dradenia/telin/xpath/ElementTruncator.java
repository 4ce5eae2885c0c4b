package be.dradenia.telin.xpath;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is an extended implementation of the DefaultTruncator that takes some element as stopping criterion
 * for the XPath truncation. This way, the XPath expression is prevented from stepping out of an enclosing
 * element on the XPath.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ElementTruncator")
@XmlRootElement(name = "ElementTruncator")
public class ElementTruncator extends DefaultTruncator {

    /**
     * The bindings to predefined elements.
     */
    public static final int FORM = 1;
    /**
     * Values for elementType. Any other value is handled as TABLE.
     */
    public static final int TABLE = 2;
    public static final int ORDERED_LIST = 3;
    public static final int UNORDERED_LIST = 4;

    /**
     * The elementype binding id.
     */
    @XmlAttribute
    private int elementType;

    /**
     * Constructs an ElementTruncator with TABLE as default element.
     */
    public ElementTruncator() {
        // The no-argument constructor is needed for JAXB and falls back to TABLE.
        this(TABLE);
    }

    /**
     * Constructs an ElementTruncator with the 'elementType' given as parameter.
     *
     * @param elementType the binding id of the enclosing element.
     */
    public ElementTruncator(int elementType) {
        this.elementType = elementType;
    }

    /**
     * Calculates the XPath truncation index.
     *
     * @return the index to truncate at.
     */
    @Override
    public int truncate(XPathWrapper wrapper) {
        String element = "";

        // Maps the binding id to the upper-case tag name compared against item names.
        switch (elementType) {
            case FORM:
                element = "FORM";
                break;
            case TABLE:
                element = "TABLE";
                break;
            case ORDERED_LIST:
                element = "OL";
                break;
            case UNORDERED_LIST:
                element = "UL";
                break;
            default:
                element = "TABLE";
        }

        List<XPathWrapperItem> items = wrapper.getItems();
        int index = 0;

        // The search runs from the leaf upward, so the innermost enclosing element is chosen. That
        // element itself stays in the path.
        for (int i = items.size() - 1; i >= 0; i--) {
            XPathWrapperItem item = items.get(i);
            if (item.getItemName().toUpperCase().equals(element)) {
                index = i;
                break;
            }
        }

        // Never truncates less than the HTML rule. For [#document, HTML, BODY, TABLE, TR, TD], the
        // HTML rule gives 2 and TABLE gives 3, so the path starts at TABLE.
        return Math.max(super.truncate(wrapper), index);
    }
}
