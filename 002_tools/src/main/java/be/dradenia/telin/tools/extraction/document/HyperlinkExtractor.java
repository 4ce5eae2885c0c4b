/*
 * Collects hyperlinks from DOM pages and crawls a site breadth-first from a seed URL, keeping only
 * pages on the seed's host. Both crawl methods pop a URL from a FIFO frontier, read it as a
 * document and fetch its HTTP headers. A 3xx response with a Location queues the redirect target.
 * A 2xx response keeps the page and queues its same-host links through addToFrontier.
 * getAllDomainHyperlinks returns every kept page at the end and stops after more than 1000.
 * getAllDomainHyperlinksInBatches hands pages to a delegate whenever batchSize is reached, and
 * once more with the done flag when the frontier is empty.
 */
package be.dradenia.telin.tools.extraction.document;

import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.relevance.RelevanceChecker;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.xpath.DocumentReader;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HyperlinkExtractor extends Extractor {

    /**
     * Values for the delegate's done parameter: NOT_DONE for intermediate batches, DONE for the
     * final one.
     */
    private static final boolean NOT_DONE = false;
    private static final boolean DONE = true;
    public static final String HTML_CONTENT = "text/html";

    /**
     * Finds every node with an href at or below context and pairs the absolute link with the
     * node's text content. The query starts from the context's own XPath wrapper and is evaluated
     * against the context node. Links that resolve to null, to a blank string or to a malformed
     * URL are dropped. Evaluation errors are printed and the links collected so far are returned.
     * A null context gives an empty list.
     */
    public static List<Hyperlink> getHyperlinksFromContext(Node context, URL documentUrl) throws XPathExpressionException,
            ParserConfigurationException {
        List<Hyperlink> links = new ArrayList<Hyperlink>();

        if (context == null) {
            return links;
        }

        // Create XPath Expression
        // ..descendant-or-self because we don't know in which
        // div or span or table the hyperlink could be situated.
        String query = XPathWrapperFactory.createXPathWrapper(context).toString() + "/descendant-or-self::node()[@href]";

        // Create XPathFactory object
        XPathFactory xPathfactory = XPathFactory.newInstance();

        // Create XPath object
        XPath xpath = xPathfactory.newXPath();

        // Create XPathExpression object
        XPathExpression expression = xpath.compile(query);

        try {// Evaluate expression result on XML document
            NodeList matchingNodes = (NodeList) expression.evaluate(context, XPathConstants.NODESET);
            if (matchingNodes != null) {
                for (int i = 0; i < matchingNodes.getLength(); i++) {
                    Node node = matchingNodes.item(i);
                    if (node instanceof Element) {
                        Element e = (Element) node;
                        String link = e.getAttribute("href");
                        String text = e.getTextContent();

                        // We need to make the link absolute.
                        try {
                            // Relative links are resolved against documentUrl, so the same href
                            // gives different absolute links on different pages.
                            String absoluteLink = URLTools.makeAbsolute(link, documentUrl);
                            if (absoluteLink != null && !absoluteLink.trim().isEmpty()) {
                                links.add(new Hyperlink(absoluteLink, text));

                            }
                        }
                        catch (MalformedURLException ex) {
                            System.err.println("Caught MalformedURLException in getHyperlinksFromContext.");
                        }
                    }
                }
            }
        }
        catch (XPathExpressionException | DOMException ex) {
            ex.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return links;
    }

    /**
     * Reads every href attribute in the document and returns the links as absolute URLs. The set
     * removes duplicates, so a page that links to one target twice yields it once. A null document
     * gives an empty set, because extract returns null.
     */
    public static Set<URL> getPageHyperlinks(Document document, URL documentUrl) throws XPathExpressionException {
        String query = "//@href";
        NodeList matchingNodes = extract(document, query);
        Set<URL> hyperlinks = new HashSet<URL>();
        if (matchingNodes != null) {
            for (int i = 0; i < matchingNodes.getLength(); i++) {
                Node node = matchingNodes.item(i);
                // For an attribute node, getTextContent is the attribute's value.
                if (node != null && node.getTextContent() != null) {
                    String link = node.getTextContent();
                    try {
                        String absoluteLink = URLTools.makeAbsolute(link, documentUrl);
                        if (absoluteLink != null && !absoluteLink.trim().isEmpty()) {
                            hyperlinks.add(URLTools.makeURL(absoluteLink));

                        }
                    }
                    catch (MalformedURLException ex) {
                        System.err.println("Caught MalformedURLException in getPageHyperlinks. (" + ex.getMessage() + ")");
                    }
                }
            }
        }
        return hyperlinks;
    }

    /**
     * Breadth-first crawl limited to the seed's host. The keys of the returned map are the URLs of
     * pages that answered 2xx. Each page is fetched twice, once as a document and once for its
     * headers. The response code is only examined when the document is non-null and the headers
     * contain ResponseCode.
     */
    public static Map<URL, Document> getAllDomainHyperlinks(URL seed) {
        Map<URL, Document> hyperlinks = new HashMap<URL, Document>();

        Set<String> visited = new HashSet<String>();
        LinkedList<String> frontier = new LinkedList<String>();

        frontier.add(seed.toExternalForm());
        while (!frontier.isEmpty()) {
            String toVisitString = frontier.pop();

            try {
                // The URL is marked visited before it is fetched, so a URL that fails to load is
                // not queued again.
                visited.add(toVisitString);
                URL toVisitUrl = new URL(toVisitString);
                Document documentToVisit = DocumentReader.readAsDocument(toVisitUrl);

                if (documentToVisit != null) {
                    Map<String, String> httpHeaders = DocumentReader.getHttpHeader(toVisitUrl, false, "nl, en;q=0.8");
                    // A page whose headers lack a response code, or whose code is neither 2xx nor
                    // 3xx with a Location, is counted as visited but is neither kept nor expanded.
                    if (httpHeaders.containsKey("ResponseCode")) {

                        // A 3xx with a Location queues the target, resolved against this page, and
                        // does not keep this page.
                        if (httpHeaders.containsKey("Location") && httpHeaders.get("ResponseCode").startsWith("3")) {
                            // Determine whether this hyperlink is in the same domain as the seed
                            try {
                                // Location may be relative. The two-argument URL constructor
                                // resolves it against the page that redirected.
                                URL redirectUrl = new URL(toVisitUrl, httpHeaders.get("Location"));
                                addToFrontier(frontier, visited, seed, redirectUrl);
                            }
                            catch (MalformedURLException ex) {
                            }
                        }
                        else if (httpHeaders.get("ResponseCode").startsWith("2")) {
                            hyperlinks.put(toVisitUrl, documentToVisit);

                            // Now expand upon this new page.
                            Set<URL> pageHyperlinks = getPageHyperlinks(documentToVisit, toVisitUrl);

                            int before = frontier.size();
                            // For each page hyperlink we must determine whether or not it is part of the same domain
                            for (URL newUrl : pageHyperlinks) {
                                addToFrontier(frontier, visited, seed, newUrl);
                            }

                            // Logging
                            System.out.println("Examined \"" + toVisitString + "\" - (" + hyperlinks.size() + " extracted, "
                                    + (frontier.size() - before) + " added, " + frontier.size() + " to go)");
                        }

                    }
                }
                // Checked after every URL, and each iteration adds at most one page, so the crawl
                // stops at 1001 kept pages even if the frontier still holds URLs.
                if (hyperlinks.size() > 1000) {
                    break;
                }
            }
            catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException ex) {
                // A read, parse or XPath failure skips only this URL, and the loop goes on with
                // the rest of the frontier.
                System.err.println("Caught error scanning a URL in the frontier.");
            }
        }
        System.out.println("--> Found " + hyperlinks.size() + " pages in this domain (visited " + visited.size() + ")");

        return hyperlinks;
    }

    /**
     * Look for all hyperlinks in the same domain as the given URL and hand them
     * to the delegate in batches.
     * @param seed
     * @param delegate
     */
    public static void getAllDomainHyperlinksInBatches(URL seed, HyperlinkExtractorDelegate delegate, OrgUnit orgUnit, RelevanceChecker checker, int batchSize) {
        // Holds only the current batch. It is cleared after each hand-off, so at most batchSize
        // pages are kept in memory at once.
        Map<URL, Document> hyperlinks = new HashMap<URL, Document>();

        Set<String> visited = new HashSet<String>();
        LinkedList<String> frontier = new LinkedList<String>();

        frontier.add(seed.toExternalForm());
        while (!frontier.isEmpty()) {
            String toVisitString = frontier.pop();
            try {
                visited.add(toVisitString);
                URL toVisitUrl = new URL(toVisitString);

                Document documentToVisit = DocumentReader.readAsDocument(toVisitUrl);

                if (documentToVisit != null) {
                    Map<String, String> httpHeaders = DocumentReader.getHttpHeader(toVisitUrl, false, "nl, en;q=0.8");
                    if (httpHeaders.containsKey("ResponseCode")) {

                        // Redirect
                        if (httpHeaders.containsKey("Location") && httpHeaders.get("ResponseCode").startsWith("3")) {
                            // Determine whether this hyperlink is in the same domain as the seed
                            try {
                                URL redirectUrl = new URL(toVisitUrl, httpHeaders.get("Location"));
                                addToFrontier(frontier, visited, seed, redirectUrl);
                            }
                            catch (MalformedURLException ex) {
                                System.err.println("MalformedURLException in redirect, ignoring link.");
                            }
                        }
                        // Success, so we can parse
                        else if (httpHeaders.get("ResponseCode").startsWith("2")) {
                            hyperlinks.put(toVisitUrl, documentToVisit);

                            // Now expand upon this new page.
                            Set<URL> pageHyperlinks = getPageHyperlinks(documentToVisit, toVisitUrl);

                            int before = frontier.size();
                            // For each page hyperlink we must determine whether or not it is part of the same domain
                            for (URL newUrl : pageHyperlinks) {
                                addToFrontier(frontier, visited, seed, newUrl);
                            }

                            // Logging
                            System.out.println("Examined \"" + toVisitString + "\" - (" + visited.size() + " visited, " + hyperlinks.size() + " extracted, "
                                    + (frontier.size() - before) + " added, " + frontier.size() + " to go)");
                        }

                    }
                }
                // Each iteration adds at most one page, so a batch is handed off as soon as it
                // reaches exactly batchSize. With batchSize 50 and 120 kept pages, the delegate
                // gets 50, then 50, then 20 with DONE. With a batchSize of zero or less, every
                // iteration hands off, even with an empty map. A copy is passed, so clearing
                // afterwards does not empty the delegate's map.
                if (hyperlinks.size() >= batchSize) {
                    delegate.extractedHyperlinks(new HashMap<URL, Document>(hyperlinks), orgUnit, checker, NOT_DONE);
                    hyperlinks.clear();
                }

            }
            catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException ex) {
                System.err.println("Caught error scanning a URL in the frontier.");
            }
        }
        System.out.println("--> Found " + hyperlinks.size() + " pages in this domain (visited " + visited.size() + ")");

        // This last call is reached even when the final map is empty, so the delegate receives
        // DONE at the end of the crawl.
        delegate.extractedHyperlinks(new HashMap<URL, Document>(hyperlinks), orgUnit, checker, DONE);
    }

    /**
     * A URL is queued only if it has not been visited, is not already waiting, has a host, is on
     * the seed's host and has an acceptable extension. frontier.contains scans the whole list. The
     * list passed in is returned.
     */
    private static LinkedList<String> addToFrontier(LinkedList<String> frontier, Set<String> visited, URL seed, URL newURL) {
        if (!visited.contains(newURL.toExternalForm()) && !frontier.contains(newURL.toExternalForm())) {
            // Determine whether this hyperlink is in the same domain as the seed
            if (newURL.getHost() != null && compareHosts(seed, newURL) && acceptableExtension(newURL)) {
                // We have a new hyperlink!
                frontier.add(newURL.toExternalForm());
            }
        }
        return frontier;
    }

    public static boolean compareHosts(URL url1, URL url2) {

        // Eliminating http and www so that www variants compare equal.
        String host1 = url1.getHost().replace("www.", "").replace("http", "").replace("/", "").replace(":", "").trim();
        String host2 = url2.getHost().replace("www.", "").replace("http", "").replace("/", "").replace(":", "").trim();

        if (host1.equals(host2)) {
            return true;
        }

        return false;
    }

    /**
     * Rejects a URL whose lowercased form ends with a listed extension, with or without a trailing
     * slash, and any URL containing mailto: or javascript:. Only the end of the URL is tested, so
     * a URL such as file.pdf?x=1 is accepted.
     */
    public static boolean acceptableExtension(URL url) {
        String[] filter = {".pdf", ".jpg", ".png", ".jpeg", ".zip", ".doc", ".docx", ".xls", ".txt", ".xlsx", ".css", ".flv", ".bmp", ".ppt", ".pptx", ".wmv"};
        String base = url.toExternalForm().toLowerCase();

        for (int i = 0; i < filter.length; i++) {
            if (base.trim().endsWith(filter[i]) || base.trim().endsWith(filter[i].concat("/"))) {
                return false;
            }

        }
        if (base.contains("mailto:")) {
            return false;
        }
        if (base.contains("javascript:")) {
            return false;
        }
        return true;
    }
}
