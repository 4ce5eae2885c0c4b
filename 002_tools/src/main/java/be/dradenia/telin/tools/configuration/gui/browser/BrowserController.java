/*
 * A JavaFX pane that shows a WebView with a navigation bar on top and lets the user mark page
 * elements, which are tracked in one shared NodeSelection. After each successful page load,
 * capture-phase DOM listeners toggle selection on right-click and set hover as the pointer moves.
 * The other methods evaluate XPath expressions or LocationItems against the loaded document, or
 * run the content suggestion engine, and push the matching Elements into the NodeSelection with a
 * display style. Most of them fetch the document from the engine at call time, so they act on
 * whatever page is loaded then.
 */
package be.dradenia.telin.tools.configuration.gui.browser;

import be.dradenia.telin.tools.configuration.ai.ContentSuggestionEngine;
import be.dradenia.telin.tools.configuration.ai.DocumentEvaluator;
import be.dradenia.telin.tools.configuration.ai.HtmlFilter;
import be.dradenia.telin.tools.configuration.ai.HtmlIdFilter;
import be.dradenia.telin.tools.configuration.ai.InspectedElement;
import be.dradenia.telin.tools.configuration.model.NodeSelection;
import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.extraction.document.FormExtractor;
import be.dradenia.telin.tools.models.crawler.formanalysis.Form;
import be.dradenia.telin.tools.models.crawler.treeitems.LocationItem;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.xpath.XPathExecutor;
import be.dradenia.telin.xpath.XPathFormatter;
import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class BrowserController extends BorderPane {

    /**
     * The single WebView whose engine supplies the document that every evaluation and listener
     * works on.
     */
    private final WebView browser = new WebView();
    /**
     * Shared by the DOM listeners and all selection methods; cleared by loadUrl and again when a
     * load succeeds.
     */
    private NodeSelection nodeSelection = new NodeSelection();

    public BrowserController() {
        // The default constructor opens this start page; the system property browser.startpage
        // replaces it (e.g. a page served on this machine).
        this(System.getProperty("browser.startpage", "http://www.google.be"));
    }

    /**
     * WebEngine.load returns before the page has loaded, so the state listener added at the end of
     * this constructor is in place before the page can report SUCCEEDED.
     */
    public BrowserController(String startURL) {
        loadUrl(startURL);
        browser.getEngine().setJavaScriptEnabled(true);
        setTop(new NavigationController(this));
        setCenter(browser);
        initListeners();
    }

    /**
     * The selection is cleared before the URL is checked, so even a malformed URL drops the
     * current marks. In that case the error is logged, shown in a dialog, and the current page
     * stays loaded.
     */
    public void loadUrl(String url) {

        try {
            nodeSelection.clear();
            String cleanedUpUrl = URLTools.toURL(url);
            browser.getEngine().load(cleanedUpUrl);
        } catch (MalformedURLException ex) {
            Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, ex);
            DialogFactory.createMessageDialog("Error", "Malformed URL: " + url + "\n" + ex.getMessage()).show();
        }
    }

    private void initListeners() {
        // Listeners are attached to the document present when a load succeeds, so every newly
        // loaded page gets its own set.
        browser.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(final ObservableValue<? extends Worker.State> observable, final Worker.State oldValue,
                    final Worker.State newValue) {

                // Only SUCCEEDED matters; other states such as RUNNING or FAILED leave the
                // selection and the listeners untouched.
                if (observable.getValue() == Worker.State.SUCCEEDED) {

                    // Drops marks that referred to elements of the previous document.
                    BrowserController.this.nodeSelection.clear();
                    ((EventTarget) BrowserController.this.browser.getEngine().getDocument()).addEventListener("contextmenu",
                            new EventListener() {

                        @Override
                        public void handleEvent(final Event evt) {
                            // The target is the innermost element under the pointer, so a
                            // right-click toggles that element, not its ancestors. The true passed
                            // at registration makes these run in the capture phase, before
                            // listeners on the page's own elements.
                            if (evt.getTarget() instanceof Element) {
                                Element element = (Element) evt.getTarget();
                                BrowserController.this.nodeSelection.toggleSelected(element);
                                evt.preventDefault();
                            }
                        }
                    }, true);

                    ((EventTarget) BrowserController.this.browser.getEngine().getDocument()).addEventListener("mouseover",
                            new EventListener() {

                        @Override
                        public void handleEvent(final Event evt) {
                            // mouseover and mouseout fire for every element the pointer enters and
                            // leaves, so the hover mark follows the innermost element under the
                            // pointer.
                            if (evt.getTarget() instanceof Element) {

                                Element element = (Element) evt.getTarget();
                                BrowserController.this.nodeSelection.setHover(element, true);
                                evt.preventDefault();
                            }
                        }
                    }, true);

                    ((EventTarget) BrowserController.this.browser.getEngine().getDocument()).addEventListener("mouseout",
                            new EventListener() {

                        @Override
                        public void handleEvent(final Event evt) {
                            if (evt.getTarget() instanceof Element) {

                                Element element = (Element) evt.getTarget();
                                BrowserController.this.nodeSelection.setHover(element, false);
                                evt.preventDefault();
                            }
                        }
                    }, true);
                }
            }
        });
    }

    /**
     * Runs the engine on the first selected element, or on the whole document when nothing is
     * selected, with an HtmlIdFilter as the only filter. It then replaces the selection with the
     * result.
     */
    public void runSuggestionEngine() {

        List<HtmlFilter> filters = new ArrayList<>();
        filters.add(new HtmlIdFilter());

        Element context = nodeSelection.getSelectedElements().isEmpty() ? browser.getEngine().getDocument().getDocumentElement() : nodeSelection.getSelectedElements().get(0).getElement();

        List<List<InspectedElement>> suggested = ContentSuggestionEngine.getAllSimilarElementClusters(context, filters);

        // Cleared only after the engine has run, because the context above was taken from the
        // selection.
        nodeSelection.clear();
        if (suggested == null || suggested.isEmpty()) {
            System.out.println("No clusters of similar elements were found!");
        } else {
            System.out.println("Found " + suggested.size() + " possible clusters of similar nodes." );
            // Only the first cluster is shown. Each member is turned into an XPath and the matches
            // of all members are selected together.
            List<Element> clusterElements = new ArrayList<>();
            // Each XPath is evaluated on the whole document, not just the context, and all its
            // matches are added. An element matched by several members' XPaths appears several
            // times in the list.
            for (InspectedElement iElement : suggested.get(0)) {
                System.out.println("Element to select: " + iElement);
                XPathWrapper xp = XPathWrapperFactory.createXPathWrapper(iElement.getElement());
                clusterElements.addAll(evaluateOnCurrentDocument(xp));
            }
            nodeSelection.setSelectedBatch(clusterElements);
            nodeSelection.setModeBatch(clusterElements, SelectedElement.Style.HIGHLIGHTED);

        }
    }

    public WebView getBrowser() {
        return browser;
    }

    public NodeSelection getNodeSelection() {
        return nodeSelection;
    }

    /**
     * A null baseNode means the document element. The selection is cleared before evaluation, so
     * an invalid expression leaves nothing marked. Non-element matches are skipped with a warning
     * and do not count toward firstOnly.
     */
    public void selectElements(XPathWrapper xPath, SelectedElement.Style mode, boolean firstOnly, Node baseNode) {
        XPathExecutor xe = new XPathExecutor();
        XPathFormatter xf = new XPathFormatter();
        try {
            nodeSelection.clear();
            List<Element> elements = new ArrayList<>();
            for (Node n : xe.execute(baseNode == null ? browser.getEngine().getDocument().getDocumentElement() : baseNode, xf, xPath)) {
                if (n instanceof Element) {
                    elements.add((Element) n);
                    if (firstOnly) {
                        break;
                    }
                } else {
                    System.out.println("warning: extrapolated a node that is not an element: cannot display it... (BrowserViewer.selectElements(...))");
                }
            }
            nodeSelection.setSelectedBatch(elements);
            nodeSelection.setModeBatch(elements, mode);
        } catch (XPathExpressionException e) {
            Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Unlike selectElements, this uses the caller's formatter, does not clear the selection first
     * and sets no style. The wrapper passed in is returned as is, whether or not evaluation
     * failed.
     */
    public XPathWrapper selectElementsWithFormatter(XPathWrapper extrapolated, XPathFormatter xf) {
        try {
            XPathExecutor xe = new XPathExecutor();
            List<Node> matchingNodes = xe.execute(browser.getEngine().getDocument().getDocumentElement(), xf, extrapolated);

            List<Element> elements = new ArrayList<>();
            for (Node n : matchingNodes) {
                if (n instanceof Element) {
                    elements.add((Element) n);
                } else {
                    System.out.println("warning: extrapolated a node that is not an element: cannot display it... (BrowserViewer.selectElements(...))");
                }
            }
            nodeSelection.setSelectedBatch(elements);
        } catch (XPathExpressionException e) {
            Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, e);
        }
        return extrapolated;
    }

    /**
     * Needs a loaded document; otherwise only a status message is sent. Absolute items show every
     * match, relative ones only the first.
     */
    public void showElements(LocationItem toShow) {

        if (browser == null || browser.getEngine() == null || browser.getEngine().getDocument() == null) {

            StatusTextManager.fireStatusTextUpdate("Can't show elements!");

        } else {

            if (toShow.isAbsolute()) {
                showElements(toShow, false);
            } else {
                showElements(toShow, true);
            }

        }
    }

    /**
     * For a relative item, the parent item's matches are evaluated first and, after a clear,
     * marked CONTEXT; with firstOnly only the first is marked, e.g. parent matches [p1, p2] mark
     * just p1. For an absolute item nothing is cleared, so its matches are styled on top of the
     * earlier marks.
     */
    public void showElements(LocationItem toShow, boolean firstOnly) {

        boolean showingParent = false;

        if (!toShow.isAbsolute()) {

            List<Element> parentMatches = evaluateElement(toShow.getParentKey(), firstOnly);
            nodeSelection.clear();

            if (!parentMatches.isEmpty()) {
                if (firstOnly) {
                    nodeSelection.setMode(parentMatches.get(0), SelectedElement.Style.CONTEXT);
                } else {
                    nodeSelection.setModeBatch(parentMatches, SelectedElement.Style.CONTEXT);
                }
                showingParent = true;
            }
        }

        List<Element> matches = evaluateElement(toShow, firstOnly);

        // Cleared only when nothing at all would be shown. When the parent is shown but nothing
        // matched, setModeBatch gets an empty list and the CONTEXT marks stay.
        if (matches.isEmpty() && !showingParent) {
            nodeSelection.clear();
        } else {

            nodeSelection.setModeBatch(matches, toShow.getStyle());

        }
    }

    /**
     * This method and evaluateElement use the document element as context and, unlike
     * showElements(LocationItem), do not check that a document is loaded.
     */
    public Element evaluateFirstElement(LocationItem toEvaluate) {
        return DocumentEvaluator.evaluateFirstElement(toEvaluate, browser.getEngine().getDocument().getDocumentElement());
    }

    public List<Element> evaluateElement(LocationItem toEvaluate, boolean firstOnly) {
        return DocumentEvaluator.evaluateElement(toEvaluate, firstOnly, browser.getEngine().getDocument().getDocumentElement());
    }

    /**
     * clearSelection runs every time, even when clearPrevious is false. Matches that are not
     * elements are dropped silently, and the style is applied only when at least one element
     * matched.
     */
    public void showElementsInContext(Node context, XPathWrapper toShow, SelectedElement.Style mode, boolean clearPrevious) {

        try {

            if (clearPrevious) {
                nodeSelection.clear();
            }
            nodeSelection.clearSelection();

            XPathExecutor xe = new XPathExecutor();

            List<Node> matchingNodes = xe.execute(context, new XPathFormatter(), toShow);

            List<Element> elements = new ArrayList<>();
            for (Node n : matchingNodes) {
                if (n instanceof Element) {
                    elements.add((Element) n);
                }
            }

            if (!elements.isEmpty()) {
                nodeSelection.setModeBatch(elements, mode);
            }

        } catch (XPathExpressionException e) {
            Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, e);
        }

    }

    /**
     * Same as showElementsInContext with the current document element as context.
     */
    public void showElementsOnDocument(XPathWrapper extrapolated, SelectedElement.Style mode, boolean clearPrevious) {
        showElementsInContext(browser.getEngine().getDocument().getDocumentElement(), extrapolated, mode, clearPrevious);
    }

    /**
     * Unlike showElementsInContext, clearSelection is not called when clearPrevious is false, and
     * only the first matching element gets the style.
     */
    public void showFirstElementInContext(Node context, XPathWrapper extrapolated, SelectedElement.Style mode, boolean clearPrevious) {
        try {

            if (clearPrevious) {
                nodeSelection.clear();
            }

            XPathExecutor xe = new XPathExecutor();
            List<Node> matchingNodes = xe.execute(context, new XPathFormatter(), extrapolated);

            List<Element> elements = new ArrayList<>();
            for (Node n : matchingNodes) {
                if (n instanceof Element) {
                    elements.add((Element) n);
                }
            }

            if (!elements.isEmpty()) {
                nodeSelection.setMode(elements.get(0), mode);
            }

        } catch (XPathExpressionException e) {
            Logger.getLogger(BrowserController.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    public void showFirstElementOnDocument(XPathWrapper extrapolated, SelectedElement.Style mode, boolean clearPrevious) {
        showFirstElementInContext(browser.getEngine().getDocument().getDocumentElement(), extrapolated, mode, clearPrevious);
    }

    /**
     * Evaluation goes through DocumentEvaluator rather than XPathExecutor, with the document
     * element as context.
     */
    public List<Element> evaluateOnCurrentDocument(XPathWrapper xpath) {
        return DocumentEvaluator.evaluateInContext(xpath, browser.getEngine().getDocument().getDocumentElement());
    }

    /**
     * Forms are searched under the first selected element, or the whole document when nothing is
     * selected. XPath errors reach the caller.
     */
    public List<Form> getForms() throws XPathExpressionException {
        return FormExtractor.getForms(nodeSelection.getSelectedElements().isEmpty() ? getBrowser().getEngine().getDocument().getDocumentElement() : nodeSelection.getSelectedElements().get(0).getElement());
    }

    /**
     * Reads the engine's location, so it reflects the URL actually loaded after URLTools cleanup
     * and any later navigation, not the string given to loadUrl.
     */
    public String getCurrentUrl() {
        if (browser.getEngine() != null) {
            return browser.getEngine().getLocation();
        }
        return null;
    }


}
