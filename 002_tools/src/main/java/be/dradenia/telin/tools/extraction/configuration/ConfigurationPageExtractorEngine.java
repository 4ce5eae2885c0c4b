package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.utilities.URLTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.w3c.dom.Document;

/**
 * Manages a queue of {@link be.dradenia.telin.tools.extraction.configuration.ConfigurationPageExtractionJob}s.
 */
public class ConfigurationPageExtractorEngine {

    private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();

    /**
     * Shared instance
     */
    private static ConfigurationPageExtractorEngine extractor;

    /**
     * Jobs queue
     */
    private final LinkedList<ConfigurationPageExtractionJob> queue;
    private final WebEngine engine;

    /**
     * The job whose page is loading or has just loaded. The load listener reads it, so it must not
     * change before that load has succeeded.
     */
    private ConfigurationPageExtractionJob current;

    /**
     * True while no load is in flight. shedule only starts a load when this is set, so one job at
     * a time uses the shared WebEngine.
     */
    private boolean ready = true;

    /**
     * Create a new Configuration Page Extractor Engine (singleton)
     */
    private ConfigurationPageExtractorEngine() {
        queue = new LinkedList<ConfigurationPageExtractionJob>();
        engine = new WebEngine();
        // SUCCEEDED, FAILED and CANCELLED end the job and advance the queue. Any other state change
        // leaves ready false and current unchanged.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED
                        || newState == Worker.State.CANCELLED) {

                    Document doc = engine.getDocument();
                    System.out.println(">><< Loaded document for url: " + engine.getLocation());
                    try {
                        URL url = URLTools.makeURL(engine.getLocation());
                        // A failed load or a missing document, root element or URL still ends the
                        // job by telling its delegate it is done, so the caller is not left waiting.
                        if (newState != Worker.State.SUCCEEDED || doc == null || doc.getDocumentElement() == null || url == null) {
                            System.err.println("Cannot start configuration page extractor because something is null:");
                            System.err.println("doc: " + doc);
                            System.err.println("url: " + url);
                            System.err.println("Signaling the delegate that the configuration is done. (current.getDelegate().configurationPageExtractionDone())");
                            current.getDelegate().configurationPageExtractionDone();
                        }
                        else {
                            try {
                                ConfigurationPageExtractor.sharedInstance().extractionConfiguration(current, doc, url);
                            }
                            catch (InterruptedException ex) {
                                Logger.getLogger(ConfigurationPageExtractorEngine.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        }
                    }
                    catch (MalformedURLException ex) {
                        // A page that failed to load ends on about:blank, which is no URL here.
                        Logger.getLogger(ConfigurationPageExtractorEngine.class.getName()).log(Level.SEVERE, null, ex);
                        current.getDelegate().configurationPageExtractionDone();
                    }
                    // The next job is started through runLater, so it runs on the FX thread after
                    // this listener returns rather than inside the state change.
                    ready = true;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            requestLoad();
                        }
                    });

                }
            }
        });
    }

    /**
     * Get the instance of this class (singleton design pattern)
     *
     * @return the shared instance
     */
    public static ConfigurationPageExtractorEngine sharedInstance() {
        // Created lazily on first call. The WebEngine it builds belongs to the FX thread, so this
        // should be called from there.
        if (extractor == null) {
            extractor = new ConfigurationPageExtractorEngine();
        }
        return extractor;
    }

    /**
     * Queues the job. It starts at once only when nothing is loading; otherwise the listener picks
     * it up after the current page succeeds.
     */
    public void shedule(ConfigurationPageExtractionJob job) {
        queue.add(job);

        if (ready) {
            loadNext();
        }
    }

    /**
     * Takes one job and loads its page on the FX thread. On an empty queue it does nothing and
     * leaves ready true, so the next shedule starts immediately.
     */
    private synchronized void loadNext() {

        if (!queue.isEmpty()) {
            ready = false;
            current = queue.pop();
            System.out.println("Starting job: " + current);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    engine.load(current.getPage());
                }
            });
        }
    }

    private synchronized void requestLoad() {
        loadNext();
    }
}
