/*
 * Crawls from a start page and collects the links found under an XPath location, handing them to
 * the delegate one per step. The constructor puts the reference on the frontier. generateNext
 * first serves queued similar pages, then pops the frontier and loads that entry in a timed web
 * engine. When a load succeeds, the state listener records the page as visited, exposes the bridge
 * as window.java, extracts links under the location into similarPages and the frontier, and serves
 * the next item at once. Script links run in the current page after a paging override is injected,
 * and that override calls back into callMe.
 */
package be.dradenia.telin.tools.models.crawler.similarpages;

import be.dradenia.telin.tools.configuration.gui.sidebar.similarpages.SimilarPagesController;
import be.dradenia.telin.tools.extraction.document.Hyperlink;
import be.dradenia.telin.tools.extraction.document.HyperlinkExtractor;
import be.dradenia.telin.tools.javascript.Bridge;
import be.dradenia.telin.tools.utilities.TimeOutWebEngine;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.xpath.IndexTruncator;
import be.dradenia.telin.xpath.XPathExecutor;
import be.dradenia.telin.xpath.XPathFormatter;
import be.dradenia.telin.xpath.XPathWrapper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SimilarPageGenerator extends PageGenerator implements Bridge.BridgeDelegate {
    
    // helper data structures
    private final LinkedList<String>    frontier;
    /**
     * similarPages is the queue of links still to hand out. allSimilarPages keeps every link ever
     * queued and is never cleared, so a link is handed out at most once, even after it has been
     * popped.
     */
    private final LinkedList<String>    similarPages;
    /**
     * Locations of loaded pages as the engine reports them; only the load listener fills this
     * list, and the frontier skips links already in it.
     */
    private final List<String>          visited;
    private final List<String>          allSimilarPages;
    
    // inject string: overrides Proj.prototype.page so that the bridge is notified of paging requests
    private final String inject = "Proj.prototype.page = function(start){\n" +
                                  "\tdbg.log('Proj.page: called with argument: ' + start);\n" +
                                  "\t// set page start position\n" +
                                  "\tthis.from = start;\n" +
                                  "\t// and also copy it to the search form\n" +
                                  "\t$(\"#PrjSrch>input[name='FRM']\").val(start);\n" +
                                  "\t// remove bottom navigation\n" +
                                  "\t$(\"#pagelistbtm\").empty();\n" +
                                  "\t// show loading indicator\n" +
                                  "\t$(\"#maincontent\").html(I18n.t('LOADING'));\n" +
                                  "\tvar URL = '" + "/projects/index.cfm?fuseaction=app.csa" + "';\t" +
                                  "var me = this;\t" +
                                  "var type = 'lst';\t" +
                                  "URL += '&From=' + me.from + '&To=' + (me.from + me.step - 1) + me.textparam;" +
                                  "\twindow.java.callMeParam(URL);" +
                                  "\t$.ajax({\n" +
                                  "\t\t\tasync:\t\ttrue, // ($.browser.mozilla)?false:true, // FireFox seems to have some problems with async. requests\n" +
                                  "\t\t\ttype:\t\t'GET',\n" +
                                  "\t\t\turl:\t\tURL,\n" +
                                  "\t\t\tdatatype:\t(type == 'doc')?'html':'xml',\n" +
                                  "\t\t\tcache:\t\t(type == 'doc')?true:true,\t\t// just trying to keep caching enabled\n" +
                                  "\t\t\tsuccess:\tfunction(xml){\n" +
                                  "\t\t\t\tdbg.log('Proj.xhrRequest: ' + type + ' completed.');\n\n" +
                                  "\t\t\t\tif ((typeof xml == 'string') && (type != 'doc')) xml = createXML(xml);\n\n" +
                                  "\t\t\t\tswitch(type) {\n" +
                                  "\t\t\t\t\tcase 'cat':\n" +
                                  "\t\t\t\t\t\tme.procCat(xml);\n" +
                                  "\t\t\t\t\t\tbreak;\n" +
                                  "\t\t\t\t\tcase 'lst':\n" +
                                  "\t\t\t\t\t\tme.procList(xml);\n" +
                                  "\t\t\t\t\t\tbreak;\n" +
                                  "\t\t\t\t\tcase 'dlst':\n" +
                                  "\t\t\t\t\t\tme.paginationDetails(xml);\n" +
                                  "\t\t\t\t\t\tbreak;\n" +
                                  "\t\t\t\t\tcase 'doc':\n" +
                                  "\t\t\t\t\t\tme.procDetails(xml);\n" +
                                  "\t\t\t\t\t\tbreak;\n" +
                                  "\t\t\t\t}\n" +
                                  "\t\t\t\twindow.java.callMe();" +
                                  "\t\t\t}\n" +
                                  "\t\t});" +
                                  "};";
    
    // engine with timeout
    private final TimeOutWebEngine toEngine;
    /**
     * All loads and scripts go through this engine. JavaFX requires WebEngine to be used on the
     * application thread, so generateNext must be called there.
     */
    private final WebEngine engine;
    /**
     * Set as window.java on each successfully loaded page; the injected paging override calls
     * callMeParam and callMe on it.
     */
    private final Bridge bridge = new Bridge(this);
    
    // location
    private final XPathWrapper location;
    
    /**
     * The delegate is reset to null here, so setDelegate must be called before generateNext, which
     * otherwise throws. The reference becomes the only frontier entry, and nothing is loaded until
     * generateNext runs.
     */
    public SimilarPageGenerator(String reference, XPathWrapper location) {
        super(SIMILAR, reference);
        
        this.location = location;
        
        similarPages = new LinkedList<>();
        allSimilarPages = new ArrayList<>();
        frontier = new LinkedList<>();
        visited = new ArrayList<>();
        
        // WebEngine
        
        // create TimeOutWebEngine
        toEngine = new TimeOutWebEngine(10000, true, new TimeOutWebEngine.TimeOutWebEngineDelegate() {
            @Override
            public void timedOut() {
                // A timeout is reported directly to the current delegate rather than through the
                // runLater queue.
                getDelegate().exception(new RuntimeException("Loading the document timed out."));
            }
        });
        engine = toEngine.getEngine();
        
        // set up delegate
        setDelegate(null);
        
        // add listener to intercept full loads
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                // Only a completed load drives the crawl. Each success extracts links and then
                // serves one next item; when no similar page is queued, it loads the next frontier
                // entry, which fires this listener again, so a single generateNext call can set
                // off a chain of loads.
                if (newState==Worker.State.SUCCEEDED) {
                    
                    // get the loaded document
                    Document doc = engine.getDocument();
                    
                    // add current page to visited list
                    visited.add(engine.getLocation());
                    
                    // expose the bridge to the page as window.java
                    JSObject jsObj = (JSObject) engine.executeScript("window");
                    // This is set again on every load because a newly loaded page gets a fresh
                    // window object without the member.
                    jsObj.setMember("java", bridge);
                    
                    System.out.println("Analyzing page: " + engine.getLocation());
                    
                    // check if doc not null
                    if ((doc != null) && (doc.getDocumentElement() != null)) {
                        
                        
                        // get links from all elements with same xpath
                        XPathFormatter xf = new XPathFormatter();
                        IndexTruncator it = new IndexTruncator();
                        it.setIndex(2);
                        xf.setPathTruncator(it);

                        XPathExecutor xe = new XPathExecutor();

                        List<Node> xtr;
                        try {
                            // The nodes that match the location, formatted with an IndexTruncator
                            // set to 2, are the contexts whose hyperlinks count as similar pages.
                            xtr = xe.execute(doc, xf, location);

                            if (!xtr.isEmpty()) {
                                for (Node node : xtr) {
                                    List<Hyperlink> hyperlinksFromContext = HyperlinkExtractor.getHyperlinksFromContext(node, URLTools.makeURL(engine.getLocation()));
                                    for (Hyperlink l : hyperlinksFromContext) {
                                        String link = l.getLink();
                                        // add link to similar pages
                                        if (!similarPages.contains(link) && !allSimilarPages.contains(link)) {
                                            // A link that appears on several pages or nodes is
                                            // queued only once. For example, if pages A and B both
                                            // list X, X is queued while A is processed and ignored
                                            // on B. The frontier check is separate, so X is also
                                            // queued for crawling unless it has already been
                                            // loaded.
                                            similarPages.add(link);
                                            allSimilarPages.add(link);
                                        }
                                        // add to frontier if not visited yet AND not in queue yet
                                        if (!frontier.contains(link) && !visited.contains(link)) { frontier.add(link); }
                                    }
                                }
                            }
                        } catch (XPathExpressionException | MalformedURLException | ParserConfigurationException ex) {
                            // Extraction errors are only logged, and the listener still goes on to
                            // serve the next item from whatever was already queued.
                            Logger.getLogger(SimilarPagesController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    
                    // pop the next one if possible
                    if (!similarPages.isEmpty()) {
                        // get first page
                        final String page = similarPages.pop();
                        
                        // check if it is a JS page
                        if (page.contains("JavaScript:")) {
                            
                            // The script runs now, so its frontier copy is dropped; otherwise it
                            // would run a second time when the frontier reaches it.
                            if (frontier.contains(page)) { frontier.remove(page); }
                            
                            // get the script
                            String[] split = page.split(":");
                            // The script is the text after "JavaScript:"; for example,
                            // "JavaScript:go(2)" yields "go(2)". Only the exact capitalisation
                            // "JavaScript:" is treated as a script.
                            String script = page.substring(page.indexOf("JavaScript:") + "JavaScript:".length());
                            
                            // first inject the script
                            engine.executeScript(inject);
                            // then run the page's script
                            engine.executeScript(script);
                            
                        } else {
                            
                            // go to the page, do it in the UI thread
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    getDelegate().generatedPage(page);
                                }
                            });
                            
                        }
                    } else if (!frontier.isEmpty()) {
                        
                        // With no similar page queued, the next frontier entry is crawled: a
                        // script link runs in the current page, and any other link is loaded,
                        // which re-enters this listener.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                String next = frontier.pop();
                                if (next.contains("JavaScript:")) {
                                    engine.executeScript(inject);
                                    engine.executeScript(next.substring(next.indexOf("JavaScript:") + "JavaScript:".length()));
                                } else {
                                    toEngine.load(next, 2);
                                }
                            }
                        });
                        
                    } else {
                        
                        // Both queues are empty, so completion is reported.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                               getDelegate().done();
                            }
                        });
                        
                    }
                } else if (newState==Worker.State.FAILED || newState==Worker.State.CANCELLED) {
                    // A failed or cancelled load is reported as an exception; it is not added to
                    // visited and no queue is popped.
                    getDelegate().exception(new RuntimeException("Engine's load worker transitioned into state " + newState));
                }
            }
        });
        
        // Because the start page is the first frontier entry, the first generateNext call loads it
        // while no similar pages are queued yet.
        frontier.add(reference);
    }
    
    /**
     * Returns the live queue, so changes the caller makes alter the crawl order.
     */
    public LinkedList<String> getFrontier() { return frontier; }
    
    @Override
    public void setReference(String reference) {
        super.setReference(reference);
        // Only the frontier is reset; similarPages, allSimilarPages and visited keep their
        // contents, so links already handed out stay suppressed.
        frontier.clear();
        frontier.add(reference);
    }
    
    // INTERFACE IMPLEMENTATIONS
    
    @Override
    public ObservableStringValue description() {
        // This is a binding, so the text follows later setReference calls.
        return Bindings.concat("Similar generator - ", referenceProperty());
    }

    @Override
    public XPathWrapper location() {
        return location;
    }

    @Override
    public void generateNext(PageGeneratorDelegate delegate) {
        
        // a delegate is required to report results
        if (getDelegate()==null) {
            // Results go to the delegate stored with setDelegate, which must be non-null at this
            // point.
            throw new RuntimeException("SimilarPageGenerator needs a delegate to run."
                    + " Execute setDelegate(...) before calling generateNext(...).");
        } else if (!similarPages.isEmpty()) {
            
            // Queued similar pages take priority over crawling. A plain link is reported for the
            // caller to load, and a script link runs in the current page after the override is
            // injected.
            final String page = similarPages.pop();
            
            // check if it is a JS page
            if (page.contains("JavaScript:")) {
                
                if (frontier.contains(page)) { frontier.remove(page); }

                // get the script
                String[] split = page.split(":");
                // The script is the text after the first "JavaScript:" marker, extracted the same
                // way as in the load listener.
                String script = page.substring(page.indexOf("JavaScript:") + "JavaScript:".length());
                
                // first inject the script
                engine.executeScript(inject);
                // then run the page's script
                engine.executeScript(script);
                
            } else {
                
                // go to the page, do it in the UI thread
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        getDelegate().generatedPage(page);
                    }
                });
                
            }
        } else if (frontier.isEmpty()) {
            
            // Nothing is left to hand out or crawl, so completion is reported on the application
            // thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                   getDelegate().done();
                }
            });
            
        } else {
            
            // Frontier entries are crawled rather than reported: a plain link is loaded in the
            // engine, and the load listener then extracts its links and continues the chain.
            final String page = frontier.pop();
            
            // check if it is a JS page
            if (page.contains("JavaScript:")) {

                // get the script
                String[] split = page.split(":");
                // The override is injected before the script, so any paging call the script makes
                // goes through window.java.
                String script = page.substring(page.indexOf("JavaScript:") + "JavaScript:".length());

                // first inject the script
                engine.executeScript(inject);
                // then run the page's script
                engine.executeScript(script);
                
            } else {
                
                // load the document in the WebEngine
                toEngine.load(page, 2);
            }
        }
    }
    
    
    // BRIDGE OPERATIONS
    
    @Override
    public void callMe() {
        
        // get links from all elements with same xpath
        XPathFormatter xf = new XPathFormatter();
        // The injected override calls window.java.callMe() after a list request succeeds. This
        // BridgeDelegate callback repeats the load listener's extraction on the updated document,
        // then passes that document to the delegate instead of serving the next item.
        IndexTruncator it = new IndexTruncator();
        it.setIndex(2);
        xf.setPathTruncator(it);

        XPathExecutor xe = new XPathExecutor();

        List<Node> xtr;
        try {
            xtr = xe.execute(engine.getDocument(), xf, location);

            if (!xtr.isEmpty()) {
                for (Node node : xtr) {
                    List<Hyperlink> hyperlinksFromContext = HyperlinkExtractor.getHyperlinksFromContext(node, URLTools.makeURL(engine.getLocation()));
                    for (Hyperlink l : hyperlinksFromContext) {
                        String link = l.getLink();
                        // add link to similar pages
                        if (!similarPages.contains(link) && !allSimilarPages.contains(link)) {
                            similarPages.add(link);
                            allSimilarPages.add(link);
                        }
                        // add to frontier if not visited yet AND not in queue yet
                        if (!frontier.contains(link) && !visited.contains(link)) { frontier.add(link); }
                    }
                }
            }
        } catch (XPathExpressionException | MalformedURLException | ParserConfigurationException ex) {
            Logger.getLogger(SimilarPagesController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // propagate the Document object to the delegate
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The document and location are read when the queued task runs, not at the moment
                // callMe was invoked.
                getDelegate().generatedDocument(engine.getDocument(), engine.getLocation());
            }
        });
        
    }
    
    
    // HELPER STATIC METHODS
    
    public static class SimilarPageGeneratorBuilder {
        
        public static void createSimilarPageGenerator(String webPage, XPathWrapper location, SimilarPageGeneratorBuilderDelegate delegate) {
            
            // Construction is synchronous, so the delegate receives the generator before this
            // method returns, and the generator has no delegate of its own set yet.
            delegate.createdSimilarPageGenerator(new SimilarPageGenerator(webPage, location));
            
        }
        
    }
    
    public static interface SimilarPageGeneratorBuilderDelegate {
        
        public void createdSimilarPageGenerator(SimilarPageGenerator generator);
        
    }
    
}
