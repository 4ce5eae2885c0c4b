/*
 * Models one step of an XPath as a name, a position index and a DOM node type, with JAXB reading
 * and writing all three as XML attributes. Equality and hashing look only at name and index, so an
 * attribute step and an element step with the same name and index count as equal. Index -1 marks
 * any position: getNameAndIndex prints it as [*], and toString drops the brackets.
 */
package be.dradenia.telin.xpath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Node;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathWrapperItem")
@XmlRootElement(name="XPathWrapperItem")
public class XPathWrapperItem 
{
    /**
     * Compared literally as -1 in getNameAndIndex and toString, so changing this value also means
     * changing those checks.
     */
    public static final int INDEX_WILDCARD = -1;
    public static final String NAME_WILDCARD = "*";
    public static final String PARENT_NODE = "..";
    public static final String CURRENT_NODE = ".";
    
    @XmlAttribute
    private String itemName;
    @XmlAttribute
    private Integer index;
    /**
     * The constructors set this to Node.ELEMENT_NODE; toString treats only the value 2 specially,
     * adding an @ prefix.
     */
    @XmlAttribute
    private Short nodeType; // 1 = element, 2 = attribute
    
    
    /**
     * Constructs a wildcard item with name * and index -1 (any).
     */
    public XPathWrapperItem()
    {
        this(NAME_WILDCARD, -1);
    }
    /**
     * Constructs an item with the specified name and index.
     * 
     * @param itemName
     * @param index 
     */
    public XPathWrapperItem(String itemName, Integer index)
    {
        this.itemName = itemName;
        this.index = index;
        this.nodeType = Node.ELEMENT_NODE;
    }
    
    
    
    /**
     * @return the itemName
     */
    public String getItemName()
    {
        return itemName;
    }
    
    public String getNameAndIndex()
    {
        // For example, td with index 3 gives td[3], and tr with index -1 gives tr[*].
        return itemName + "[" + (index == -1 ? "*" : index) + "]";
    }

    /**
     * @param itemName the itemName to set
     */
    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    /**
     * @return the index
     */
    public Integer getIndex()
    {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(Integer index)
    {
        this.index = index;
    }

    /**
     * @return the nodeType
     */
    public Short getNodeType()
    {
        return nodeType;
    }

    /**
     * @param nodeType the nodeType to set
     */
    public void setNodeType(Short nodeType)
    {
        this.nodeType = nodeType;
    }

    @Override
    public int hashCode() 
    {
        // Uses the same two fields as equals, so items that are equal always get the same hash.
        int hash = 7;
        hash = 53 * hash + (this.itemName != null ? this.itemName.hashCode() : 0);
        hash = 53 * hash + (this.index != null ? this.index.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final XPathWrapperItem other = (XPathWrapperItem) obj;
        if ((this.itemName == null) ? (other.itemName != null) : !this.itemName.equals(other.itemName)) {
            return false;
        }
        // The reference check covers two null indexes, and equals covers distinct Integer objects
        // holding the same value.
        if (this.index != other.index && (this.index == null || !this.index.equals(other.index))) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString()
    {
        //2 == Node.ATTRIBUTE_NODE;
        return (nodeType.shortValue() == 2 ? "@" : "") + itemName + (index == -1 ? "" : "["+index+"]");
    }
}
