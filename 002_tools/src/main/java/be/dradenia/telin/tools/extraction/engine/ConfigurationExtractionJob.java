/*
 * Holds a crawler configuration and a page string, both fixed at construction. Subclasses
 * implement execute, which the extraction engine's worker thread calls with exactly these two
 * stored values once it takes the job from its queue.
 */
package be.dradenia.telin.tools.extraction.engine;

import be.dradenia.telin.tools.models.crawler.Configuration;

public abstract class ConfigurationExtractionJob {
    
    private final Configuration configuration;
    private final String page;
    
    
    public ConfigurationExtractionJob(Configuration conf, String page) {
        this.configuration = conf;
        this.page = page;
    }
    
    
    public Configuration getConfiguration() {
        return configuration;
    }
    
    
    public String getPage() {
        return page;
    }
    
    
    public abstract void execute(Configuration configuration, String page);
}
