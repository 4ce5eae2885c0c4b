/*
 * Walks a configuration's page generators in list order, asking the current generator for one page
 * at a time and running a ConfigurationExtractionJob on each generated page. The only state is
 * pageGeneratorIndex. Each finished extraction, whether it succeeded or failed, calls extract()
 * again, so the same generator yields its next page. The generator's done() callback moves the
 * index forward. Every step is posted with Platform.runLater, so the loop runs on the JavaFX
 * application thread and each extract() call returns before the next step starts. When the index
 * passes the last generator, the delegate's configurationExtractionFinished is called.
 */
package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.database.ouput.ConfigurationDataWriter;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;

import javafx.application.Platform;

import org.w3c.dom.Document;

/**
 * Runs the page generators of a configuration one after another and runs a
 * ConfigurationExtractionJob for every generated page.
 */
public class ConfigurationPageGeneratorJob {

    private final Configuration configuration;

    private final ConfigurationPageGeneratorJobDelegate delegate;

    /**
     * Position in configuration.getPageGenerators(). Only done() increments it, so a generator
     * error or a finished page keeps using the same generator.
     */
    private int pageGeneratorIndex;

    public ConfigurationPageGeneratorJob(Configuration configuration, ConfigurationPageGeneratorJobDelegate delegate) {
        this.configuration = configuration;
        this.delegate = delegate;

        this.pageGeneratorIndex = 0;
    }

    /**
     * Single re-entry point of the loop: it asks the generator at pageGeneratorIndex for its next
     * page. Example with two generators: index 0 yields pages until done(), then index 1 does the
     * same, then index 2 >= size 2 ends the job. An empty generator list finishes at once.
     */
    public void extract() {

        if (this.pageGeneratorIndex >= this.configuration.getPageGenerators().size()) {
            System.out.println(">> ConfigurationPageGeneratorJob is finished (there are no more page generators): " + this.configuration.getName());
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    delegate.configurationExtractionFinished();
                }
            });
            return;
        }

        PageGenerator pg = this.configuration.getPageGenerators().get(pageGeneratorIndex);
        // A fresh delegate is built on every call and set on the generator before generateNext, so
        // the callbacks answer the latest request.
        PageGenerator.PageGeneratorDelegate generatorDelegate = new PageGenerator.PageGeneratorDelegate() {
            @Override
            public void generatedPage(final String page) {
                // Each generated page gets its own ConfigurationData named after the
                // configuration. It is passed twice to the extraction job and written to the
                // database once that job reports done.
                final ConfigurationData arch = new ConfigurationData(ConfigurationPageGeneratorJob.this.configuration.getName());
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ConfigurationExtractionJob configurationExtractionJob = new ConfigurationExtractionJob(true, page, ConfigurationPageGeneratorJob.this.configuration, arch, arch, new ConfigurationExtractionJobDelegate() {
                            @Override
                            public void extractionDone() {
                                System.out.println("Extraction of configuration " + ConfigurationPageGeneratorJob.this.configuration.getName()
                                        + " finished. Writing to database... (TODO: write to DB using executor service)");
                                // The write runs synchronously inside the callback, before the
                                // next extract() is posted, so the next page is not requested
                                // until this page's data is stored.
                                new ConfigurationDataWriter().writeObject(arch);
                                System.out.println("Configuration was written to the db, scheduling next configuration...");
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConfigurationPageGeneratorJob.this.extract();
                                    }
                                });
                            }

                            // An extraction failure is only logged and nothing is written for this
                            // page. The loop goes on with the same generator's next page.
                            @Override
                            public void exception(Exception e) {
                                System.err.println("Exception extracting " + ConfigurationPageGeneratorJob.this.configuration.getName()
                                        + ": " + e.getMessage());
                                System.err.println("TODO: save the exception to the database for review purposes...");
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConfigurationPageGeneratorJob.this.extract();
                                    }
                                });
                            }
                        });
                        configurationExtractionJob.extract();
                    }
                });
            }

            @Override
            public void generatedDocument(Document doc, String url) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void done() {
                System.out.println(">>> PageGenerator is out of pages, going to the next");
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The increment happens inside runLater, right before extract(), so the
                        // index change and the next request run on the same thread.
                        ConfigurationPageGeneratorJob.this.pageGeneratorIndex++;
                        ConfigurationPageGeneratorJob.this.extract();
                    }
                });
            }

            // On a generator error the index is unchanged, so extract() asks the same generator
            // again.
            @Override
            public void exception(Exception e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        System.err.println("Error generating a page: " + e.getMessage());
                        ConfigurationPageGeneratorJob.this.extract();
                    }
                });
            }
        };
        pg.setDelegate(generatorDelegate);
        pg.generateNext(generatorDelegate);
    }

    public interface ConfigurationPageGeneratorJobDelegate {
        public void configurationExtractionFinished();
    }
}
