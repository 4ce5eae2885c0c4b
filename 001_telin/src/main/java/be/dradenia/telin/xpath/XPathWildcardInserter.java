package be.dradenia.telin.xpath;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Transformator which replaces the names of all elements of the given list (elements) by a wildcard (*).
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathWildcardInserter")
@XmlRootElement(name="XPathWildcardInserter")
public class XPathWildcardInserter  extends Transformator<XPathWrapper, XPathWrapper>
{
    @XmlElement(name = "Element")
    private ArrayList<String> elements;
    
    /**
     * Constructs an XPathWildcardInserter without any elements.
     */
    public XPathWildcardInserter()
    {
        this.elements = new ArrayList<String>();
    }
    
    /**
     * Transforms the given XPathWrapper xPath by replacing the name of each element which is in elements by a wildcard
     * (*). 
     * A copy of the XPathWrapper is made to prevent data corruption. This method returns the resulting wrapper, it does
     * not modify the argument!
     */
    @Override
    public XPathWrapper transform(XPathWrapper xPath)
    {
        // Work on a copy whose items are new objects, so renaming items below leaves the caller's
        // wrapper unchanged.
        XPathWrapper tWrapper = new XPathWrapper(xPath);
        
        for(int i=0;i<tWrapper.getItems().size();i++)
        {
            // Only the item name is upper-cased, not the list entries, so entries must already be
            // upper case to match. The index is kept; for example, p[2] becomes *[2].
            if(elements.contains(tWrapper.getItems().get(i).getItemName().toUpperCase()))
            {
                tWrapper.getItems().get(i).setItemName(XPathWrapperItem.NAME_WILDCARD);
            }
        }
        
        return tWrapper;
    }

    /**
     * Returns the list of element-names which will be replaced by a wildcard when the xPath is transformed.
     * 
     * @return the elements
     */
    public ArrayList<String> getElements()
    {
        // Returns the live list; changes made through it affect later transforms.
        return elements;
    }

    /**
     * Changes the elements which should be replaced by a wildcard.
     * 
     * @param elements the elements to set
     */
    public void setElements(ArrayList<String> elements)
    {
        // The list is stored as given, not copied; a null list makes the transform throw.
        this.elements = elements;
    }
    
    /**
     * Adds an element name to the list of elements which will be replaced by a wildcard upon transformation.
     * 
     * @param element 
     */
    public void addElement(String element)
    {
        elements.add(element);
    }
}
