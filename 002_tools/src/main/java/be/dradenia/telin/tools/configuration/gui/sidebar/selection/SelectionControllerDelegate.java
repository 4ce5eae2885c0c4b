/*
 * Callback that receives the extrapolated XPath wrapper when the user saves it.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.selection;

import be.dradenia.telin.xpath.XPathWrapper;

public interface SelectionControllerDelegate {
    
    public void extrapolated(final XPathWrapper xpath);
    
}
