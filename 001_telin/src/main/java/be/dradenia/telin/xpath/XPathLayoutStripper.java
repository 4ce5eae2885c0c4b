package be.dradenia.telin.xpath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XPathLayoutStripper is an XPathWildcardInserter which strips common layout tags (P, BR, HR, SUB, SUP,
 * EM, ...). The tagnames of the layout tags which should be filtered are specified in the elements list.
 * 
 * The layout tags in XPaths will be represented by a wildcard.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathLayoutStripper")
@XmlRootElement(name="XPathLayoutStripper")
public class XPathLayoutStripper extends XPathWildcardInserter
{
    /**
     * Constructs an XPathLayoutStripper which filters common HTML layout tags (P, BR, HR, SUB, SUP, EM, B, I, SMALL
     * and STRONG).
     */
    public XPathLayoutStripper()
    {
        // Names are stored in upper case because the transform upper-cases each item name before
        // the lookup; a lower-case entry here would never match.
        super.addElement("P");
        super.addElement("BR");
        super.addElement("HR");
        super.addElement("B");
        super.addElement("EM");
        super.addElement("I");
        super.addElement("SMALL");
        super.addElement("STRONG");
        super.addElement("SUB");
        super.addElement("SUP");
    }
}
