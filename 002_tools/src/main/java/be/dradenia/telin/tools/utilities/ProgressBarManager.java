/*
 * Keeps one global list of progress bar listeners and forwards each progress value to all of them
 * in registration order.
 */
package be.dradenia.telin.tools.utilities;

import java.util.ArrayList;
import java.util.List;

public class ProgressBarManager {
	
	private static List<ProgressBarListener> listeners = new ArrayList<>();
	
	public static void addProgressBarListener(ProgressBarListener listener) {
		listeners.add(listener);
	}
	
	public static void removeProgressBarListener(ProgressBarListener listener) {
		listeners.remove(listener);
	}
	
	public static void fireProgressBarUpdate(double val) {
		for(ProgressBarListener listener : listeners) {
			// Only updateProgress is called here, never show or hide.
			listener.updateProgress(val);
		}
	}
	
}
