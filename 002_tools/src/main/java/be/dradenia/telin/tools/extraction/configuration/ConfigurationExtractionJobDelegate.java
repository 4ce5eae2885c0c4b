package be.dradenia.telin.tools.extraction.configuration;

/**
 * In the shown code, both callbacks are delivered on the JavaFX application thread.
 */
public interface ConfigurationExtractionJobDelegate {
    /**
     * This is called once all page generators are done, or once the start page has been handled
     * when there are no generators or the job is top level.
     */
    void extractionDone();
    
    void exception(Exception e);
}
