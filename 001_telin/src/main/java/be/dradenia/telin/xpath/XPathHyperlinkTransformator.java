/*
 * Rewrites an XPathWrapper according to transformationMode: STRIP passes it to a fresh
 * XPathWildcardInserter set for element A, EXTRACT appends an href attribute step when the last
 * item is named A, and any other value returns the argument unchanged. The no-arg constructor
 * defaults to EXTRACT.
 */
package be.dradenia.telin.xpath;

import be.dradenia.telin.operator.Transformator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Node;

/**
 * Either strips hyperlink elements from an XPath or extends a path ending in a hyperlink with its href attribute.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathHyperlinkTransformator")
@XmlRootElement(name = "XPathHyperlinkTransformator")
public class XPathHyperlinkTransformator extends Transformator<XPathWrapper, XPathWrapper> {

    /**
     * Two possible transformations to apply.
     */
    public static final int STRIP = 1;
    public static final int EXTRACT = 2;

    /**
     * The value containing the selector of the desired transformation.
     */
    @XmlAttribute
    private int transformationMode;

    public XPathHyperlinkTransformator() {
        this(EXTRACT);
    }

    public XPathHyperlinkTransformator(int transformationMode) {
        this.transformationMode = transformationMode;
    }

    @Override
    public XPathWrapper transform(XPathWrapper wrapper) {
        switch(transformationMode) {
            case STRIP: {
                // Built anew on each call, so nothing carries over between transforms.
                XPathWildcardInserter inserter = new XPathWildcardInserter();
                inserter.addElement("A");

                return inserter.transform(wrapper);
            }

            case EXTRACT: {
                XPathWrapper tWrapper = new XPathWrapper(wrapper);
                // The name match is exact, so a lower-case a is skipped; an empty item list makes
                // get(-1) throw an IndexOutOfBoundsException.
                if (tWrapper.getItems().get(tWrapper.getItems().size() - 1).getItemName().equals("A")) {
                    // Index -1 suppresses the positional predicate and ATTRIBUTE_NODE adds the @
                    // prefix, so with namespace awareness off a path ending in A formats as
                    // .../a/@href.
                    XPathWrapperItem attributeItem = new XPathWrapperItem("href", -1);
                    attributeItem.setNodeType(Node.ATTRIBUTE_NODE);

                    tWrapper.getItems().add(attributeItem);
                }
                return tWrapper;
            }
            default: {
                return wrapper;
            }
        }
    }

    public int getTransformationMode() {
        return transformationMode;
    }

    public void setTransformationMode(int transformationMode) {
        this.transformationMode = transformationMode;
    }
}
