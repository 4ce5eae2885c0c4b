/*
 * Drives the extraction of one Configuration into a shared record context, one page at a time.
 * extract() is the loop step: it either handles a single start page, or asks the page generator at
 * pageGeneratorIndex for its next page. The generator answers through generatedPage,
 * generatedDocument, done or exception. Each finished page job calls extract() again, so the same
 * generator is asked for another page only after the previous page completed. Index and start-page
 * changes happen inside Platform.runLater, keeping them on the JavaFX thread. The delegate hears
 * extractionDone once the generators are exhausted or the start page is handled.
 */
package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.utilities.URLTools;

import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.w3c.dom.Document;

public class ConfigurationExtractionJob implements PageGenerator.PageGeneratorDelegate {
    /**
     * Its PageGenerator objects are shared: setReference in extract() changes the generator inside
     * this Configuration itself, not a copy.
     */
    private final Configuration          configuration;
    /**
     * Advanced only inside runLater, by done() or by skipping a generator.
     */
    private       int                    pageGeneratorIndex;
    private final ConfigurationData      arch;
    /**
     * Record that receives the extracted data. Its expectedCallbacks is raised once for every page
     * job this object starts.
     */
    private final RecordData             context;
    private final boolean                topLevel;        
    private final ConfigurationExtractionJobDelegate delegate;
    /**
     * Not final: the single-page path sets it to null after its page is done.
     */
    private       String                 startPage;
    
    /**
     * Builds a job without a start page, so generators keep their own references.
     */
    public ConfigurationExtractionJob(boolean topLevel,
                
    Configuration configuration,
                                      ConfigurationData arch,
                                      RecordData context,
                                      ConfigurationExtractionJobDelegate delegate) {
        this(topLevel, null,
                
                configuration, arch, context, delegate);
    }
    
     /**
      * When startPage is not null, it replaces the reference of each page generator in turn. If
      * there are no generators, or the job is top level, the start page is extracted directly.
      */
     public ConfigurationExtractionJob(boolean topLevel,
                
              String startPage,
              
              Configuration configuration,
                                      ConfigurationData arch,
                                      RecordData context,
                                      ConfigurationExtractionJobDelegate delegate) {
         
        this.topLevel = topLevel;        
        this.configuration = configuration;
        this.arch = arch;
        this.context = context;
        this.pageGeneratorIndex = 0;
        this.delegate = delegate;
        this.startPage = startPage;
    }    

    
    public void extract() {
        if (topLevel || configuration.getPageGenerators().isEmpty()) {
            
            // A top-level job (its page comes from ConfigurationPageGeneratorJob) or one with no
            // generators extracts the start page once and then clears it. The next call to
            // extract() takes the else branch and reports done.
            if (startPage != null) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        context.setDdcm_source(startPage);
                        context.setExpectedCallbacks(context.getExpectedCallbacks() + 1);
                                                
                        // The page job is always created as non-top-level here, whatever this
                        // job's own flag is.
                        ConfigurationPageExtractorEngine.sharedInstance().shedule(new ConfigurationPageExtractionJob(false, startPage, configuration, context, arch, new ConfigurationPageExtractionJob.ConfigurationPageExtractionJobDelegate() {

                            @Override
                            public void configurationPageExtractionDone() {
                                System.out.println(">>>> ConfigurationPageExtractionJob(2) is finished: " + startPage);
                                Platform.runLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Without clearing, the re-entered extract() would
                                        // schedule the same page again instead of reporting done.
                                        startPage = null;
                                        extract();
                                    }
                                });
                            }

                        }));
                    
                    }
                    
                });
            }
            else {            
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        delegate.extractionDone();
                    }
                });
            }
        }
        else {
            // An index at or past the list size means every generator has reported done or been
            // skipped.
            if (pageGeneratorIndex >= configuration.getPageGenerators().size()) {
                System.out.println(">> ConfigurationExtractionJob is finished (there are no more page generators): " + configuration.getName());
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        delegate.extractionDone();
                    }
                });                
            }
            else {
                boolean skip = false;
                PageGenerator pg = configuration.getPageGenerators().get(pageGeneratorIndex);
                
                // Every generator reached at this index is re-pointed at the start page before it
                // generates. The change persists in the shared Configuration.
                if (startPage != null && !pg.getReference().equals(startPage)) {
                    pg.setReference(startPage);
                }
                
                // In this branch topLevel is always false, so any generator whose type is not 1 is
                // skipped.
                if (!topLevel && (pg.getType() != 1)) {
                    skip = true;
                }
                
                if (!skip) {
                    // The generator reports back to this object; extract() calls generateNext
                    // again after each page, so one generator may be called many times at the same
                    // index.
                    pg.setDelegate(this);
                    pg.generateNext(this);
                }    
                else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Skipping advances the index and re-enters extract() on the FX
                            // thread, so the next generator is tried.
                            pageGeneratorIndex++;
                            extract();
                        }
                    });
                }
            }            
        }        
    }
    
    /**
     * Schedules the generated page URL on the page-extractor engine with this job's topLevel flag.
     * On completion it re-enters extract() without advancing, which requests the next page from
     * the same generator.
     */
    @Override
    public void generatedPage(final String page) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                context.setDdcm_source(page);
                context.setExpectedCallbacks(context.getExpectedCallbacks() + 1);
                ConfigurationPageExtractorEngine.sharedInstance().shedule(new ConfigurationPageExtractionJob(topLevel, page, configuration, context, arch, new ConfigurationPageExtractionJob.ConfigurationPageExtractionJobDelegate() {
                    
                    @Override
                    public void configurationPageExtractionDone() {
                        System.out.println(">>>> ConfigurationPageExtractionJob is finished: " + page);
                        Platform.runLater(new Runnable() {
                            
                            @Override
                            public void run() {
                                extract();
                            }
                        });
                    }                    
                    
                }));
            }
        });                
    }

    /**
     * Unlike generatedPage, this runs on the caller's thread and extracts the already loaded
     * document directly, without the engine.
     */
    @Override
    public void generatedDocument(final Document doc, final String page) {
        context.setDdcm_source(page);
        context.setExpectedCallbacks(context.getExpectedCallbacks() + 1);
        ConfigurationPageExtractionJob cpej = new ConfigurationPageExtractionJob(topLevel, page, configuration, context, arch, new ConfigurationPageExtractionJob.ConfigurationPageExtractionJobDelegate() {
            
            @Override
            public void configurationPageExtractionDone() {
                System.out.println(">>>> ConfigurationPageExtractionJob is finished: " + page);
                Platform.runLater(new Runnable() {
                    
                    @Override
                    public void run() {
                        extract();
                    }
                });
            }
            
        });
        
        try {
            ConfigurationPageExtractor.sharedInstance().extractionConfiguration(cpej, doc, URLTools.makeURL(page));
        } 
        catch (InterruptedException | MalformedURLException ex) {
            Logger.getLogger(ConfigurationExtractionJob.class.getName()).log(Level.SEVERE, null, ex);
            // extractionConfiguration only raises the context's callbacks after handleRecord
            // returns, so a failure here takes back the expected callback added above to keep the
            // two counts paired.
            context.setExpectedCallbacks(context.getExpectedCallbacks() - 1);
            exception(ex);
        }
    }    

    /**
     * The current generator has no more pages, so the index moves to the next generator and the
     * loop resumes.
     */
    @Override
    public void done() {
        System.out.println(">>> PageGenerator is out of pages, going to the next");
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                pageGeneratorIndex++;
                extract();
            }
        });        
    }    
    
    /**
     * Errors are forwarded to the delegate on the FX thread; the index is not advanced here.
     */
    @Override
    public void exception(final Exception e) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                delegate.exception(e);
            }
        });        
    }      
}
