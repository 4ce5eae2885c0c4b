package be.dradenia.telin.tools.configuration.ai;

/**
 * Defines a HtmlFilter interface.
 */
public interface HtmlFilter {
    
    /**
     * Indicates whether this filter accepts this inspected element.
     * 
     * @param iElement inspected element
     * @return true if this filter accepts the inspected element
     */
    public boolean accept(InspectedElement iElement);
}
