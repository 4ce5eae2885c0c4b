/*
 * Callback given the element that is now selected.
 */
package be.dradenia.telin.tools.utilities;

import be.dradenia.telin.tools.configuration.model.SelectedElement;

public interface ElementSelectionChangeListener {
	
	public void selectionChanged(SelectedElement element);
	
}
