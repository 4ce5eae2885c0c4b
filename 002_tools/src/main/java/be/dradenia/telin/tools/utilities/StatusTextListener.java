/*
 * Receives each new status text to display.
 */
package be.dradenia.telin.tools.utilities;

public interface StatusTextListener {
	
	public void updateStatusText(final String str);
	
}
