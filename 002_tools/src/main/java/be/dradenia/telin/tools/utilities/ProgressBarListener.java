/*
 * Receiver of progress values and of show and hide requests.
 */
package be.dradenia.telin.tools.utilities;

public interface ProgressBarListener {
	
	public void updateProgress(Number progress);
	
	public void show();
	
	public void hide();
	
}
