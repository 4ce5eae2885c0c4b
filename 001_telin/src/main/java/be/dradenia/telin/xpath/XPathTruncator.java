package be.dradenia.telin.xpath;

/**
 * Base class for rules which truncate an XPathWrapper.
 * 
 */
public abstract class XPathTruncator 
{
    /**
     * Truncates the given XPathWrapper, returns the number of removed elements.
     * 
     * @param xPath
     * @return 
     */
    public abstract int truncate(XPathWrapper xPath);
}
