package be.dradenia.telin.tools.datacrawler.automated;

import be.dradenia.telin.operator.transformator.TransformatorComposition;
import be.dradenia.telin.operator.transformator.string.AlphaNumericalCharacterFilter;
import be.dradenia.telin.operator.transformator.string.StringFormatter;
import be.dradenia.telin.operator.transformator.string.WhitespaceCompressor;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.extraction.automatic.OrgUnitConceptRelevanceMap;
import be.dradenia.telin.tools.extraction.document.HyperlinkExtractor;
import be.dradenia.telin.tools.extraction.document.TextExtractor;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;
import be.dradenia.telin.tools.relevance.RelevanceChecker;
import be.dradenia.telin.tools.relevance.crawler.CrawlerDecider;
import be.dradenia.telin.tools.relevance.crawler.CrawlerSufficientPagesDecider;
import be.dradenia.telin.tools.relevance.crawler.RelevanceAggregator;
import be.dradenia.telin.tools.utilities.TimestampGenerator;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.xpath.DocumentReader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Crawls one OrgUnit's website depth-first, scores linked pages against every taxonomy with every
 * checker, queues a save job and reports completion to the delegate.
 */
public class OptimizedAutomatedCrawler implements Runnable {

    /* The depth limit of the crawler */
    private final int depthLimit;
    /* The extractor used for the crawling */
    private final TextExtractor extractor = new TextExtractor();
    /* The relevance aggregators, keyed by checker type */
    private final Map<Integer, RelevanceAggregator> aggregatorMap;
    /* The decider */
    private final CrawlerDecider decider = new CrawlerSufficientPagesDecider(5);
    /* The taxonomies to match against */
    private final List<Taxonomy> taxonomies;
    /* The OrgUnit */
    private final OrgUnit orgUnit;
    /* The list of relevance checkers to be used in the crawling */
    private final List<RelevanceChecker> listOfCheckers;
    /* The output database proxy */
    private final ExecutorService dbProxy;
    /* The delegate */
    private final OptimizedAutomatedCrawlerDelegate delegate;

    public interface OptimizedAutomatedCrawlerDelegate {
        void completedOrgUnit(final OrgUnit unit);
    }

    public OptimizedAutomatedCrawler(
            int depthLimit,
            OrgUnit entity,
            List<RelevanceChecker> listOfCheckers,
            Map<Integer, RelevanceAggregator> aggregatorMap,
            ExecutorService dbProxy,
            OptimizedAutomatedCrawlerDelegate delegate) {

        this.depthLimit = depthLimit;
        this.orgUnit = entity;
        this.aggregatorMap = aggregatorMap;
        this.listOfCheckers = listOfCheckers;
        this.dbProxy = dbProxy;
        this.delegate = delegate;

        // The taxonomy list is taken once, when the crawler is built.
        taxonomies = TaxonomyManager.sharedInstance().getTaxonomies();

        // Page text given to the checkers goes through this composition.
        TransformatorComposition<String> tc = new TransformatorComposition<>();
        tc.getTransformators().add(new AlphaNumericalCharacterFilter());
        tc.getTransformators().add(new StringFormatter(0));
        tc.getTransformators().add(new WhitespaceCompressor());
        extractor.setTransformatorComposition(tc);
    }

    /**
     * Recursive depth-first crawl. Only the pages linked from pageUrl are scored; pageUrl itself
     * is used only for its links. frontier and processed are shared across the whole recursion,
     * and relevanceMap needs an entry for every checker type.
     */
    protected void processURL(
            URL seed, URL pageUrl, int depth,
            Map<Integer, OrgUnitConceptRelevanceMap> relevanceMap,
            Set<String> frontier, Set<String> processed)
            throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {

        // check stopping criteria
        if (depth > depthLimit) {
            // Depth starts at 1 for the seed, so depthLimit 3 visits pages at depths 1, 2 and 3.
            return;
        }

        // Make the decision to continue crawling
        if (this.decider != null) {
            // The decider is consulted before every page, so a crawl can stop partway through a
            // sibling list.
            if (!this.decider.proceedWithCrawling(relevanceMap, orgUnit)) {
                return;
            }
        }

        System.out.println("\tProcessing URL: " + pageUrl.toExternalForm());

        // follow the current URL through any redirections
        URL actualURL = follow(pageUrl, seed, processed, 10);
        if (actualURL == null) return;

        // read the current page
        Document documentToVisit = be.dradenia.telin.xpath.DocumentReader.readAsDocument(actualURL);
        // The page is marked as processed even when it could not be read, so it is never retried.
        processed.add(actualURL.toExternalForm());

        // if we were able to read the page, extract the contained links
        if (documentToVisit != null) {

            // Extracted links
            Set<URL> hyperlinksOnPage = HyperlinkExtractor.getPageHyperlinks(documentToVisit, actualURL);
            // Extracted links + filtering
            List<URL> sortedFilteredHyperlinksOnPage = new ArrayList<>();
            // insert the hyperlinks in the frontier
            for (URL u : hyperlinksOnPage) {
                // Checking against frontier makes links that are already queued come back null.
                // Each link costs one header request per redirect hop.
                URL actualHyperlinkURL = follow(u, seed, frontier, 10);
                if (actualHyperlinkURL == null) continue;
                if (HyperlinkExtractor.compareHosts(seed, actualHyperlinkURL)
                        && HyperlinkExtractor.acceptableExtension(actualHyperlinkURL)
                        && !frontier.contains(actualHyperlinkURL.toExternalForm())) {

                    // The link is added to frontier here, before any recursion, so later pages
                    // cannot queue it again.
                    frontier.add(actualHyperlinkURL.toExternalForm());
                    sortedFilteredHyperlinksOnPage.add(actualHyperlinkURL);
                }
            }

            // Order the extracted links by path length - ascending
            Collections.sort(sortedFilteredHyperlinksOnPage, new Comparator<URL>() {
                @Override
                public int compare(URL o1, URL o2) {

                    // compare url's path length
                    String s1 = o1.toExternalForm();
                    String s2 = o2.toExternalForm();

                    Integer slashCount1 = s1.split("/").length;
                    Integer slashCount2 = s2.split("/").length;

                    return slashCount1.compareTo(slashCount2);
                }
            });

            // Initial org unit page scan: determine URLs which contain certain search criteria
            for (URL u : sortedFilteredHyperlinksOnPage) {
                // Every candidate is fetched and scored here. It is fetched again when the crawl
                // recurses into it.
                Document document = DocumentReader.readAsDocument(u);

                System.out.println("\t\t\tChecking page " + u.toExternalForm());

                // checkContent adds the scores to relevanceMap as a side effect, whether or not
                // the page is kept as relevant.
                if (document != null && checkContent(document, relevanceMap)) {
                    // Relevant pages accumulate on the OrgUnit across the crawl and across runs.
                    orgUnit.getRelevantPages().add(u.toExternalForm());
                }
            }

            // Order extracted links - relevant pages first, then by path length ascending
            final ArrayList<String> relevantPages = new ArrayList<>(orgUnit.getRelevantPages());
            // Relevant pages come first. Ties are ordered by the same part count as the first
            // sort.
            Collections.sort(sortedFilteredHyperlinksOnPage, new Comparator<URL>() {
                @Override
                public int compare(URL o1, URL o2) {

                    String s1 = o1.toExternalForm();
                    String s2 = o2.toExternalForm();

                    if (relevantPages.contains(s1) && !relevantPages.contains(s2))
                        return -1;
                    if (!relevantPages.contains(s1) && relevantPages.contains(s2))
                        return 1;
                    else {
                        // compare url's path length
                        Integer slashCount1 = s1.split("/").length;
                        Integer slashCount2 = s2.split("/").length;

                        return slashCount1.compareTo(slashCount2);
                    }
                }
            });

            // explore each page
            for (URL u : sortedFilteredHyperlinksOnPage) {
                // recursively explore the children
                if (!processed.contains(u.toExternalForm()))
                    processURL(seed, u, depth + 1, relevanceMap, frontier, processed);
            }
        } else {
            System.out.println("Doc is null");
        }
    }

    /**
     * Method that checks a document for relevant concepts
     * This is done with the checkers contained in this.listOfCheckers.
     *
     * @param d                 - the document to check
     * @param relevanceHashMap  - the map where all the found concepts are added
     * @return                  - true if found any relevant concepts, false otherwise
     */
    protected boolean checkContent(Document d, Map<Integer, OrgUnitConceptRelevanceMap> relevanceHashMap) throws XPathExpressionException {

        // Runs every checker against every taxonomy. The text is extracted again for each pair.
        boolean foundConcepts = false;

        // for each taxonomy
        for (Taxonomy taxonomy : taxonomies) {
            // for each checker
            for (RelevanceChecker relevanceChecker : listOfCheckers) {

                // check the content of the document with the given checker
                Map<Concept, Double> pageRelevantConcepts = relevanceChecker.relevance(this.extractor.getTextContent(d), taxonomy);

                // This is null if run() did not create a map for this checker type.
                OrgUnitConceptRelevanceMap conceptMap = relevanceHashMap.get(relevanceChecker.getCheckerType());

                if (!pageRelevantConcepts.isEmpty()) {

                    // aggregate the relevance with the aggregator for this checker type
                    aggregatorMap.get(relevanceChecker.getCheckerType()).aggregate(
                            conceptMap,
                            pageRelevantConcepts
                    );

                    // update relevance map for this checker type
                    relevanceHashMap.put(relevanceChecker.getCheckerType(), conceptMap);

                    foundConcepts = true;
                }
            }
        }

        return foundConcepts;
    }

    /**
     * Method that follows a URL through all its possible HTTP redirections.
     *
     * @param u         the URL to follow
     * @param seed      the seed for which we are currently doing crawling
     * @param checked   the set of already crawled urls
     * @param depth     the remaining recursion depth
     * @return          the final redirection URL, or null if it can't be followed
     */
    protected URL follow(final URL u, final URL seed, final Set<String> checked, int depth) throws IOException, ParserConfigurationException, SAXException {

        // test for a valid URL as a parameter
        if (u == null) return null;
        // Rejects URLs without a host, such as mailto: links.
        if (u.getHost() == null || u.getHost().isEmpty()) return null;

        // check against duplicates
        if (checked.contains(u.toExternalForm())) return null;

        // check against maximum recursion depth
        if (depth == 0) return null;

        // A missing "ResponseCode" entry means there is no status, and the method returns null.
        Map<String, String> httpHeaders = be.dradenia.telin.xpath.DocumentReader.getHttpHeader(u, false, "en, nl;q=0.8");

        if (httpHeaders.containsKey("ResponseCode")) {

            // follow through possible redirections
            if (httpHeaders.containsKey("Location") && httpHeaders.get("ResponseCode").startsWith("3")) {

                // A relative Location is resolved against the redirecting URL.
                URL redirectUrl = new URL(u, httpHeaders.get("Location"));

                // check if redirectURL is okay
                if (HyperlinkExtractor.compareHosts(redirectUrl, seed) && HyperlinkExtractor.acceptableExtension(redirectUrl)) {
                    // continue following
                    return follow(redirectUrl, seed, checked, depth - 1);
                } else {
                    return null;
                }

            } else if (httpHeaders.get("ResponseCode").startsWith("2")) {

                // return actual URL
                return u;
            }
        }

        return null;
    }


    // Getters
    public int getDepthLimit() {
        return depthLimit;
    }

    public TextExtractor getExtractor() {
        return extractor;
    }

    public Map<Integer, RelevanceAggregator> getAggregatorMap() {
        return aggregatorMap;
    }

    public CrawlerDecider getDecider() {
        return decider;
    }

    public List<Taxonomy> getTaxonomies() {
        return taxonomies;
    }

    public List<RelevanceChecker> getListOfCheckers() {
        return listOfCheckers;
    }

    @Override
    public void run() {
        // With no URL, no save job is submitted. The unit is still timestamped and reported below.
        if (orgUnit.getUrl() == null || orgUnit.getUrl().trim().isEmpty()) {
            // report the absence of a URL for the OrgUnit
            System.err.println("NO WEBSITE FOR ORG UNIT " + orgUnit.getName());
            orgUnit.setStatus("There is no website.");
            orgUnit.setNeedsReview(false);
        } else {
            try {
                // holds the relevance amounts for OrgUnit-Taxonomy_concept pairs
                Map<Integer, OrgUnitConceptRelevanceMap> orgUnitConceptMap = new HashMap<>();
                for (RelevanceChecker relevanceChecker : this.listOfCheckers) {
                    // One empty map per checker type keeps checkContent from getting a null map.
                    // Checkers sharing a type share one map.
                    orgUnitConceptMap.put(relevanceChecker.getCheckerType(), new OrgUnitConceptRelevanceMap());
                }
                // print entity title string
                System.out.println(orgUnit.getName() + " => " + orgUnit.getUrl() + " (deep scan: " + orgUnit.needsDeepScan() + ")");
                if (orgUnit.needsDeepScan()) {
                    // generate starting URL
                    URL startPageUrl = URLTools.makeURL(orgUnit.getUrl());
                    // start processing the URL
                    this.processURL(startPageUrl, startPageUrl, 1, orgUnitConceptMap, new HashSet<String>(), new HashSet<String>());

                    // count the total relevant nodes
                    int count = 0;
                    for (Map<Concept, Double> map : orgUnitConceptMap.values()) {
                        // This sums across checker types, so a concept found by three checkers
                        // counts three times.
                        count += map.size();
                    }
                    // print final results
                    System.out.println("\t" + orgUnit.getName() + ": " + orgUnit.getRelevantPages().size() + " relevant pages - " + (count / 3) + " relevant concepts");

                    // Later runs only rescore the stored relevant pages until that rescore finds
                    // nothing.
                    this.orgUnit.setNeedsDeepScan(false);

                } else {
                    // Rescan mode: only pages recorded earlier are read, and the relevant-page
                    // list is left unchanged.
                    for (String relevantPage : orgUnit.getRelevantPages()) {
                        Document document = be.dradenia.telin.xpath.DocumentReader.readAsDocument(URLTools.makeURL(relevantPage));
                        if (document != null) {
                            checkContent(document, orgUnitConceptMap);
                        }
                    }
                    int count = 0;
                    for (Map<Concept, Double> map : orgUnitConceptMap.values()) {
                        count += map.size();
                    }

                    // If none of the stored pages yields a concept, a deep scan is requested for
                    // the next run.
                    this.orgUnit.setNeedsDeepScan(count == 0);
                }
                // An OrgUnit with no relevant pages is flagged for review.
                this.orgUnit.setNeedsReview(this.orgUnit.getRelevantPages().isEmpty());
                this.orgUnit.setStatus(this.orgUnit.getRelevantPages().size() + " relevant pages.");

                // The save runs on the dbProxy executor, after this method may already have
                // returned.
                dbProxy.submit(new SaveOrgUnitConceptRelevanceJob(orgUnit, orgUnitConceptMap));
            } catch (Exception ex) {
                // On any failure, no save job is queued. The status takes the exception message,
                // which may be null.
                orgUnit.setStatus(ex.getMessage());
                orgUnit.setNeedsReview(true);
            }
        }
        // Every branch reaches this point, so the delegate hears about each unit once per run.
        orgUnit.setLastscan(TimestampGenerator.now());
        orgUnit.setState(DatabaseObject.State.MODIFIED);
        this.delegate.completedOrgUnit(orgUnit);
    }

}
