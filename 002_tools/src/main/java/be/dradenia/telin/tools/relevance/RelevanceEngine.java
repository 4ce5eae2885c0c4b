/*
 * Runs relevance jobs one at a time on a single background thread, fed through a blocking queue.
 * sharedInstance creates and starts the thread on first use. scheduleJob enqueues work, and
 * shutdown enqueues the sentinel job that ends the loop. After the loop ends the instance is
 * cleared, so the next sharedInstance call starts a fresh thread.
 */
package be.dradenia.telin.tools.relevance;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

public class RelevanceEngine extends Thread {

	private static RelevanceEngine instance = null;

	private RelevanceJob currentJob = null;
	private static final RelevanceJob shutdownJob = ShutdownRelevanceJob.instance();
	private final LinkedBlockingQueue<RelevanceJob> jobQueue = new LinkedBlockingQueue<RelevanceJob>();

	private RelevanceEngine() {
	}

	public static RelevanceEngine sharedInstance() {
		if (instance == null) {
			instance = new RelevanceEngine();
			instance.start();
		}
		return instance;
	}

	// This is the method that executes when the Thread starts
	@Override
	public void run() 
	{
		while (true) {
			try {
				// Blocks until a job is available; an interrupt here ends the engine, while a
				// failing job is only logged and the loop continues.
				RelevanceJob job = jobQueue.take();
				currentJob = job;
				if (job == shutdownJob) {
					System.out.println("Relevance Engine shutting down normally!");
					break;
				}
				else {
					job.execute();
					currentJob = null;
				}
			} catch (InterruptedException ex) {
				Logger.getLogger(RelevanceEngine.class.getName()).log(Level.SEVERE, null, ex);
				System.out.println("Relevance Engine got interrupted! Shutting down.");
				break;
			} catch (JAXBException ex) {
				Logger.getLogger(RelevanceEngine.class.getName()).log(Level.SEVERE, null, ex);
			} catch (SQLException ex) {
				Logger.getLogger(RelevanceEngine.class.getName()).log(Level.SEVERE, null, ex);
			} catch (Exception ex) {
        Logger.getLogger(RelevanceEngine.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		instance = null;
	}

	public void scheduleJob(RelevanceJob job) 
	{
		// Jobs are dropped silently once the sentinel is queued or running, so nothing is accepted
		// after shutdown.
		if (instance != null && !instance.jobQueue.contains(shutdownJob) && currentJob != shutdownJob) {
			instance.jobQueue.offer(job);
		}
	}

	public void shutdown() {
		scheduleJob(shutdownJob);
	}

}
