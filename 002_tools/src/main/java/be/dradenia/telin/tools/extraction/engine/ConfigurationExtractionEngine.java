package be.dradenia.telin.tools.extraction.engine;

import java.util.concurrent.LinkedBlockingQueue;

import javafx.scene.web.WebEngine;

/**
 * Single worker thread that runs queued extraction jobs one at a time, in the order they were
 * scheduled.
 */
public class ConfigurationExtractionEngine extends Thread {
    
    public static ConfigurationExtractionEngine instance = null;
    
    private final LinkedBlockingQueue<ConfigurationExtractionJob> jobQueue = new LinkedBlockingQueue<>();
    private final WebEngine engine = new WebEngine();
    
    
    private ConfigurationExtractionEngine() {}
    
    
    public static ConfigurationExtractionEngine sharedInstance() {
        // The first call creates the instance and starts its thread. Later calls return that same
        // running instance.
        if (instance == null) {
            instance = new ConfigurationExtractionEngine();
            
            // start running when instance is created for the first time
            instance.start();
        }
        
        return instance;
    }
    
    
    @Override
    public void run() {
        try {
            // while thread should run, take jobs from the queue if possible and execute it
            while(true) {
                // take() blocks until a job arrives. A long-running job delays every job queued
                // after it.
                ConfigurationExtractionJob job = jobQueue.take();
                
                try {
                    job.execute(job.getConfiguration(), job.getPage());
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (InterruptedException ex) {
            // Interrupting the thread ends the loop for good, and jobs still in the queue are
            // never executed.
            System.out.println("ConfigurationExtractionEngine got interrupted, shutting down...");
        }
    }
    
    
    /**
     * The queue is unbounded, so offer never rejects a job. A null job throws
     * NullPointerException.
     */
    public void scheduleJob(ConfigurationExtractionJob job) {
        // simply place the new job in the queue of jobs
        jobQueue.offer(job);
    }
}
