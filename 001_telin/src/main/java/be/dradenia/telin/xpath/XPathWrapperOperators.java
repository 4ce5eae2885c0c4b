/*
 * Builds the list of a wrapper's item names in path order, giving the same result as
 * XPathWrapper.toNamePath.
 */
package be.dradenia.telin.xpath;

import java.util.ArrayList;

public class XPathWrapperOperators 
{
    public static ArrayList<String> extractNamePath(XPathWrapper wrapper)
    {
        ArrayList<String> namePath = new ArrayList<String>();
        
        for(XPathWrapperItem item : wrapper.getItems())
        {
            namePath.add(item.getItemName());
        }
        
        return namePath;
    }
}
