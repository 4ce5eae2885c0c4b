/*
 * Tracks one page's extraction and tells its delegate when the page and every link sub-job started
 * from it have finished. ConfigurationPageExtractor raises the outstanding-link count for each
 * link it schedules, then calls done() once after the page itself. Each sub-job calls
 * decreaseOutstandingLinks() when it ends, which retries done().
 */
package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.Configuration;

import javafx.application.Platform;

public class ConfigurationPageExtractionJob {
    private final String    page;
    private final Configuration config;
    private final boolean   topLevel;
    private final RecordData context;
    private final ConfigurationData arch;
    private final ConfigurationPageExtractionJobDelegate delegate;
    /**
     * Count of link sub-jobs started from this page that have not yet reported back.
     */
    private       int       outstandingLinks;
    
    public ConfigurationPageExtractionJob(boolean topLevel, String page, Configuration config,
                                          RecordData context,
                                          ConfigurationData arch,
                                          ConfigurationPageExtractionJobDelegate delegate) {
        this.topLevel = topLevel;
        this.page = page;
        this.config = config;
        this.context = context;
        this.arch = arch;
        this.delegate = delegate;
        this.outstandingLinks = 0;
    }

    public ConfigurationPageExtractionJobDelegate getDelegate() {
        return delegate;
    }

    public boolean isTopLevel() {
        return topLevel;
    }
    

    public String getPage() {
        return page;
    }

    public Configuration getConfig() {
        return config;
    }

    public RecordData getContext() {
        return context;
    }

    public ConfigurationData getArch() {
        return arch;
    }
    
    public void increaseOutstandingLinks() {
        ++ outstandingLinks;
    }
    
    /**
     * Every decrement retries completion, so the sub-job that brings the count to zero triggers
     * the delegate.
     */
    public void decreaseOutstandingLinks() {
        -- outstandingLinks;
        
        done();
    }
    
    public void done() {
        // Example: two links are scheduled, so count = 2; the page's own done() logs 2, the first
        // sub-job leaves 1, and the second reaches 0 and notifies the delegate.
        if (this.outstandingLinks == 0) {            
            System.out.println("<<>> Configuration Page Extraction Job is done: " + page);
            
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    delegate.configurationPageExtractionDone();
                }
            });
        }
        else {
            System.out.println("<<>> Configuration Page Extraction Job has " + outstandingLinks + " outstanding links: " + page);
        }
    }
    
    public interface ConfigurationPageExtractionJobDelegate {
        void configurationPageExtractionDone();
    }

    @Override
    public String toString() {
        return "ConfigPageExtractionJob{" + "page=" + page + ", config=" + config + '}';
    }
}
