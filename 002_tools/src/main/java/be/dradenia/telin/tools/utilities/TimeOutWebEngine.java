/*
 * Wraps a JavaFX WebEngine with a one-shot Swing timer that restarts whenever the load worker
 * enters RUNNING and stops on any other state. When the timer fires, the handler moves onto the
 * JavaFX thread. There it either reloads the last URL, using up one retry, or cancels the load and
 * tells the delegate. load sets the URL and retry count that a timeout acts on, so calling it is
 * how a retried load begins.
 */
package be.dradenia.telin.tools.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.Timer;

public class TimeOutWebEngine {
	
	private final WebEngine engine;
	private final Timer timer;
	/**
	 * Retries left for the current URL, decremented on each timeout until it reaches zero.
	 */
	private int ret;
	private String lastLoad = null;
	
	public TimeOutWebEngine(int timeOut, final TimeOutWebEngineDelegate delegate) {
		this(timeOut, false, delegate);
	}
	
	public TimeOutWebEngine(int timeOut, final boolean verbose, final TimeOutWebEngineDelegate delegate) {
		engine = new WebEngine();
		timer = new Timer(timeOut, new ActionListener() {
			public void actionPerformed(ActionEvent e) { // When the time runs out... 
				Platform.runLater(new Runnable() {
					public void run() {
						if(verbose) System.err.println("TimeOutWebEngine::Time out after "+timer.getInitialDelay()+" ms... "+ret+" retries left.");
						// With 2 retries, the first and second timeouts reload, and the third
						// cancels and calls timedOut.
						if(ret == 0) {
							if(verbose) System.err.println("TimeOutWebEngine::Sending 'cancel' to the WebEngine!");
							engine.getLoadWorker().cancel();
							delegate.timedOut();
						} else {
							ret--;
							if(verbose) System.err.println("TimeOutWebEngine::Retrying load of URL: "+lastLoad);
							engine.load(lastLoad);
						}
					}
				});
        	}
		});
		timer.setRepeats(false);
		// Sets both delays; with repeats off, only the initial delay decides when the timer fires.
		this.setTimeOut(timeOut);

		/*
		 * If the engine is being loaded, (re)start the timer, otherwise stop it
		 */
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
				if(newState == Worker.State.RUNNING) {
					timer.restart();
				} else {
					timer.stop();
				}
			}
		});
	}

	public void load(String url, int retries) {
		ret = retries;
		lastLoad = url;
		engine.load(url);
	}
	
	public WebEngine getEngine() {
		return engine;
	}
	
	public void setTimeOut(int delay) {
		timer.setDelay(delay);
		timer.setInitialDelay(delay);
	}
	
	public interface TimeOutWebEngineDelegate {
		public void timedOut();
	}
	
}
