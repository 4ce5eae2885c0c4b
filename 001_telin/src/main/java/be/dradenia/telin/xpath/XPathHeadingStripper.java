/*
 * Presets the inherited element list with the six heading names, leaving matching and replacement
 * to XPathWildcardInserter.
 */
package be.dradenia.telin.xpath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Replaces the heading elements H1 to H6 in an XPath by wildcards.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathHeadingStripper")
@XmlRootElement(name = "XPathHeadingStripper")
public class XPathHeadingStripper extends XPathWildcardInserter {

    /**
     * Every instance, including one JAXB creates, starts with these names registered in upper
     * case.
     */
    public XPathHeadingStripper() {
        super.addElement("H1");
        super.addElement("H2");
        super.addElement("H3");
        super.addElement("H4");
        super.addElement("H5");
        super.addElement("H6");
    }
}
