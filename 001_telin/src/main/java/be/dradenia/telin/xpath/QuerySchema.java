/*
 * Bundles an XPathWrapper with an attribute name and the XPathFormatter that renders the wrapper
 * as an XPath string, so one query can be stored and reloaded as XML through JAXB.
 */
package be.dradenia.telin.xpath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "QuerySchema")
@XmlRootElement(name = "QuerySchema")
public class QuerySchema {

    @XmlElement(name = "Wrapper")
    private XPathWrapper wrapper;

    @XmlElement(name = "Formatter")
    private XPathFormatter formatter;

    /**
     * Written as an XML attribute rather than a child element, unlike the wrapper and formatter.
     */
    @XmlAttribute
    private String attributeName;

    /**
     * Leaves all three fields null; JAXB needs this constructor and fills the fields afterwards.
     */
    public QuerySchema() {
    }

    public QuerySchema(XPathWrapper wrapper, XPathFormatter formatter, String attributeName) {
        this.wrapper = wrapper;
        this.formatter = formatter;
        this.attributeName = attributeName;
    }

    public XPathWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(XPathWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public XPathFormatter getFormatter() {
        return formatter;
    }

    public void setFormatter(XPathFormatter formatter) {
        this.formatter = formatter;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
