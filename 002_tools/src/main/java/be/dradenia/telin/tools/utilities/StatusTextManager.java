/*
 * Keeps one global list of status text listeners and passes each text to all of them in
 * registration order.
 */
package be.dradenia.telin.tools.utilities;

import java.util.ArrayList;
import java.util.List;

public class StatusTextManager {

	private static List<StatusTextListener> listeners = new ArrayList<>();
	
	public static void addStatusTextListener(StatusTextListener listener) {
		listeners.add(listener);
	}
	
	public static void removeStatusTextListener(StatusTextListener listener) {
		// Removes only the first matching registration.
		listeners.remove(listener);
	}
	
	public static void fireStatusTextUpdate(String text) {
		for(StatusTextListener listener : listeners) {
			listener.updateStatusText(text);
		}
	}
	
}
