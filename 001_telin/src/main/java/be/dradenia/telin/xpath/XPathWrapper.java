package be.dradenia.telin.xpath;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An abstraction layer on top of a list of XPathWrapperItems to allow easy modification.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathWrapper")
@XmlRootElement(name="XPathWrapper")
public class XPathWrapper
{
    /**
     * Values for pathStart; the no-argument constructor uses START_AT_ANY_NODE.
     */
    public static final int START_AT_ANY_NODE = 1;
    public static final int START_AT_ROOT_NODE = 2;
    public static final int START_AT_CURRENT_NODE = 3;
    
    @XmlElement(name = "Item")
    private ArrayList<XPathWrapperItem> items;
    @XmlAttribute
    private int pathStart;
    @XmlAttribute
    private boolean firstNodeIsRoot;
    @XmlAttribute
    private String url;
    
    /**
     * Constructs an XPathWrapper (empty).
     */
    public XPathWrapper()
    {
        this.items = new ArrayList<XPathWrapperItem>();
        pathStart = START_AT_ANY_NODE;
        firstNodeIsRoot = true;
    }

    
    /**
     * Constructs an empty XPathWrapper for the given URL.
     */
    public XPathWrapper(String url)
    {
        this();
        this.url = url;
    }  
    
    
    /**
     * Constructs an XPathWrapper with equal items to the XPathWrapper given. The returned XPathWrapper is a new object,
     * it doesn't reference this one.
     */
    public XPathWrapper(XPathWrapper xPath)
    {
        // Each item is rebuilt from its name, index and node type, so renaming an item in the copy
        // leaves the source untouched. The url, pathStart and firstNodeIsRoot are copied from the
        // source.
        this.items = new ArrayList<XPathWrapperItem>();
        
        for(XPathWrapperItem item : xPath.getItems())
        {
            XPathWrapperItem copy = new XPathWrapperItem(item.getItemName(), item.getIndex());
            copy.setNodeType(item.getNodeType());
            items.add(copy);
        }
        
        this.setUrl(xPath.getUrl());
        this.setPathStart(xPath.getPathStart());
        this.setFirstNodeIsRoot(xPath.isFirstNodeIsRoot());
    }
    
    /**
     * Returns a formatted String for this XPathWrapper.
     * 
     * @return String containing the XPath
     */
    public String format()
    {
        XPathFormatter formatter = new XPathFormatter();
        return formatter.format(this);
    }
    
    @Override
    public String toString()
    {
        XPathFormatter formatter = new XPathFormatter();
        return formatter.format(this);
    }
    
    /**
     * Returns a String containing the indexed names of the XPath, separated by slashes.
     * 
     * @return 
     */
    public String toIndexedNamePathWithSlashes()
    {
        StringBuilder sb = new StringBuilder();
        
        for(String string : toIndexedNamePath())
        {
            sb = sb.append(string).append("/");
        }
        
        // Guard for an empty path; without it the substring below would be called with an end of
        // -1.
        if(sb.length() == 0)
        {
            return "";
        }
        
        // Drops the trailing slash; for example, html[1] and body[2] give "html[1]/body[2]".
        return sb.toString().substring(0, sb.length() - 1);
    }
    
    
    
    /**
     * @return the items
     */
    public ArrayList<XPathWrapperItem> getItems()
    {
        // Returns the live list; callers that modify it change this wrapper.
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(ArrayList<XPathWrapperItem> items)
    {
        this.items = items;
    }
    
    public void addItem(XPathWrapperItem item)
    {
        this.items.add(item);
    }

    /**
     * @return the pathStart
     */
    public int getPathStart()
    {
        return pathStart;
    }

    /**
     * @param pathStart the pathStart to set
     */
    public void setPathStart(int pathStart)
    {
        this.pathStart = pathStart;
    }

    /**
     * @return the firstNodeIsRoot
     */
    public boolean isFirstNodeIsRoot()
    {
        return firstNodeIsRoot;
    }

    /**
     * @param firstNodeIsRoot the firstNodeIsRoot to set
     */
    public void setFirstNodeIsRoot(boolean firstNodeIsRoot)
    {
        this.firstNodeIsRoot = firstNodeIsRoot;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    /**
     * Returns an ArrayList containing the names of the elements of the XPath.
     * 
     * @return 
     */
    public ArrayList<String> toNamePath()
    {
        ArrayList<String> namePath = new ArrayList<String>();
        
        for(XPathWrapperItem item : items)
        {
            namePath.add(item.getItemName());
        }
        
        return namePath;
    }    
    
    public ArrayList<String> toIndexedNamePath()
    {
        ArrayList<String> namePath = new ArrayList<String>();
        
        for(XPathWrapperItem item : items)
        {
            namePath.add(item.getNameAndIndex());
        }
        
        return namePath;
    }
    
    /**
     * Entries are joined with no separator; for example, "html[1]body[2]".
     */
    public String toIndexedNamePathString()
    {
        StringBuilder sb = new StringBuilder();
        
        for(String string : toIndexedNamePath())
        {
            sb.append(string);
        }
        
        return sb.toString();
    }
    
    /**
     * Every entry, including the last, is followed by a newline.
     */
    public String toIndexedNamePathStringWithBreaks()
    {
        StringBuilder sb = new StringBuilder();
        
        for(String string : toIndexedNamePath())
        {
            sb.append(string).append("\n");
        }
        
        return sb.toString();
    }

    /**
     * Adds the other wrapper's item objects themselves, so a later change to one of those items
     * shows in both wrappers.
     */
    public void append(XPathWrapper xPath) 
    {
        this.items.addAll(xPath.getItems());
    }
}
