/*
 * Fills RecordData trees from a DOM document according to a configuration's RecordItem structure,
 * and spawns follow-up jobs for matched hyperlinks. extractionConfiguration runs the recursive
 * handleRecord from the document root. handleRecord then extracts the key and attributes, applies
 * hard and soft filters to accept or reject the record, and recurses into child records. It also
 * starts a ConfigurationExtractionJob for each selected link. Link jobs are counted on the page
 * job, which completes only when the page and all those link jobs are finished. handleRecord is
 * synchronized on the single instance, so only one record tree is walked at a time.
 */
package be.dradenia.telin.tools.extraction.configuration;

import be.dradenia.telin.tools.configuration.ai.DocumentEvaluator;
import be.dradenia.telin.tools.exceptions.InvalidRecordException;
import be.dradenia.telin.tools.extraction.AttributeData;
import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.extraction.document.Hyperlink;
import be.dradenia.telin.tools.extraction.document.HyperlinkExtractor;
import be.dradenia.telin.tools.filters.Filter;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Responsible for the extraction of data according to a configuration
 * out of a {@link Document} for a particular URL. <p>
 * 
 * This is a singleton.
 * 
 */
public class ConfigurationPageExtractor {
    /**
     * Created on the first sharedInstance() call and reused afterwards.
     */
    private static ConfigurationPageExtractor sharedInstance;

    
    private ConfigurationPageExtractor() {
        
    }
    
    public static ConfigurationPageExtractor sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ConfigurationPageExtractor();
        }

        return sharedInstance;
    }      
    
    public void extractionConfiguration(ConfigurationPageExtractionJob job, Document doc, URL url) throws InterruptedException {
        System.out.println("Running config " + job.getConfig() + " on " + url);
        
        
        // Starts at the configuration's top RecordItem and the document's root element, writing
        // into the job's context record.
        handleRecord(job.isTopLevel(), 
                
                job.getConfig().getDataStructure(), 
                
                doc.getDocumentElement(),
                
                url, job.getContext(), job.getArch(), job);

        // Pairs with the expectedCallbacks increment made by ConfigurationExtractionJob for this
        // page. It is reached only if handleRecord did not throw.
        job.getContext().setCallbacks(job.getContext().getCallbacks() + 1);
        
        // handleRecord raises the link count synchronously before it schedules each link job with
        // runLater, so this call already sees every link from the page. Completion is signalled
        // here only when no links were scheduled.
        job.done();
    }    

    /**
     * Handle a {@link RecordItem} for a particular {@link Document}.
     */
    private synchronized RecordData handleRecord(boolean topLevel, 
    
    final RecordItem rec, Element pageContext, final URL url, final RecordData context,
                                          ConfigurationData arch, 
                                          final ConfigurationPageExtractionJob pageExtractionJob) throws InterruptedException {
        // Neither rec nor the page context can be null
        if (rec == null || pageContext == null) {
            // Reports which argument was null before failing, since the exception message names
            // neither.
            System.err.println("rec: " + ((rec==null) ? "null" : "not null"));
            System.err.println("context: " + ((pageContext==null) ? "null" : "not null"));

            throw new InvalidRecordException("Neither rec nor context may be null.");
        }                   
        
        // Every record built for this page, including each child created below, gets the page URL
        // as its source. This overwrites what ConfigurationExtractionJob set.
        context.setDdcm_source(url.toExternalForm());
        
        System.out.println("Extracting " + rec.getId() + " record data from context: " + XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes());
                
        // First, extract the attribute data
        if (context.isTrueRecord()) { // ...if this rec context is a
                                      // 'true' one
            // 0. Extract the data for the key
            if (rec.getKey().hasLocation()) {
                // The key is read from pageContext itself, because for child records that element
                // was found through the key's own location.
                rec.getKey().getExtractor().extract(pageContext, context, rec.getKey());                 
            }
            
            // 1. Extract the data for the attributes
            for (AttributeItem attr : rec.getAttributes()) {
                // Attribute locations are evaluated relative to the record's element, not the
                // whole document.
                List<Element> matchingAttributes = DocumentEvaluator.evaluateInContext(attr.getLocation(), pageContext);
                                
                // If we could not find the attribute
                if (matchingAttributes == null || matchingAttributes.isEmpty()) {
                    // A missing attribute stores nothing and does not reject the record here; only
                    // the filters below can do that.
                    System.err.println("Could not find attribute " + attr.getId() + " in context " + 
                            XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes()); 
                }                
                else {
                    // If this item is a 1-1 relation
                    if (!attr.isExtrapolated()) {
                        // If we found more than 1 matching context
                        // for that attribute
                        if (matchingAttributes.size() != 1) {
                            // With two or more matches for a one-to-one attribute, nothing is
                            // stored rather than picking one.
                            System.err.println("Found more than 1 matching attribute for 1-to-1 relation for attribute " + attr.getId()
                                    + " in context " + XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes());
                        }
                        else {
                            // Extract the information in that attribute
                            attr.getExtractor().extract(matchingAttributes.get(0), context, attr);
                        }
                    }
                    // The relation is not 1-1, go through all contexts
                    // and fill the context's collection of data for
                    // that attribute
                    else {
                        // Each match is passed to the extractor with the same context. For
                        // example, three matching elements give three extract calls, and the
                        // extractor decides how the values are kept.
                        for (Element matchingAttributeContext : matchingAttributes) {
                            attr.getExtractor().extract(matchingAttributeContext, context, attr);
                        }
                    }                    
                }
            }            
        }
        
        // Outcome: with no filters, accepted. If no filter passed, rejected. If there are hard
        // filters, accepted only when all of them pass, otherwise rejected. If there are only soft
        // filters and at least one passed, accepted but flagged for review.
        if (!rec.getFilterComposition().isEmpty()) {
            // Each filter adds at most 1 to its counter, so hardPassed never exceeds the number of
            // hard filters.
            int hardPassed = 0;
            int softPassed = 0;

            // HARD FILTERS
            for (Filter hardFilter : rec.getFilterComposition().getHardFilters()) {
                // One-to-one data is checked first; an attribute present in both maps is only
                // tested through its one-to-one value.
                if (context.getOneToOneAttributes().containsKey(hardFilter.getAttribute())) {
                    if (hardFilter.passed(context.getOneToOneAttributes().get(hardFilter.getAttribute()).getData().toString())) {
                        ++ hardPassed;
                    }
                }
                else if (context.getOneToManyAttributes().containsKey(hardFilter.getAttribute())) {
                    // One passing value is enough; the break stops a second match from counting
                    // the same filter twice.
                    for (AttributeData attributeData : context.getOneToManyAttributes().get(hardFilter.getAttribute())) {
                        if (hardFilter.passed(attributeData.getData().toString())) {
                            ++ hardPassed;
                            
                            break;
                        }
                    }
                }
                else {
                    // An attribute with no data counts as a failed filter.
                    System.err.println("RecData did not contain attribute data for hard filter on field " + hardFilter.getAttribute());
                }                
            }
            
            // SOFT FILTERS
            for (Filter softFilter : rec.getFilterComposition().getSoftFilters()) {
                // Same matching rules as for hard filters.
                if (context.getOneToOneAttributes().containsKey(softFilter.getAttribute())) {
                    if (softFilter.passed(context.getOneToOneAttributes().get(softFilter.getAttribute()).getData().toString())) {
                        ++ softPassed;                        
                    }
                }
                else if (context.getOneToManyAttributes().containsKey(softFilter.getAttribute())) {
                    for (AttributeData attributeData : context.getOneToManyAttributes().get(softFilter.getAttribute())) {
                        if (softFilter.passed(attributeData.getData().toString())) {
                            ++ softPassed;                            
                            break;
                        }
                    }
                }
                else {
                    System.err.println("RecData did not contain attribute data for soft filter on field " + softFilter.getAttribute());
                }
            }
            
            // If at least one filter passed
            if ((hardPassed + softPassed) > 0) {
                // If rec has hard filters in his FilterComposition
                if (!rec.getFilterComposition().getHardFilters().isEmpty()) {                
                    // All hard filters needs to pass
                    if (hardPassed == rec.getFilterComposition().getHardFilters().size()) {
                        // ACCEPTED
                        context.setRejected(false);
                        // Example: with 2 hard filters and 1 soft filter, hard 2 and soft 0 gives
                        // acceptance, while hard 1 and soft 1 gives rejection.
                        context.setNeedsReview(false);
                    }
                    // Some hard filters did not pass
                    else {
                        // REJECTED
                        context.setRejected(true);
                        context.setNeedsReview(false);
                    }                            
                }
                // If rec has no hard filters in his FilterComposition
                else {
                    // ACCEPTED - NEED FOR REVIEW
                    context.setRejected(false);
                    // Soft filters decide the outcome only here. With hard filters present,
                    // passing all of them already makes the sum positive, and failing any rejects
                    // the record whatever the soft results are.
                    context.setNeedsReview(true);
                }                
            }
            // No filter passed!
            else {
                // REJECTED
                context.setRejected(true);
                context.setNeedsReview(false);
            }
        }        
        else {
            // ACCEPTED
            context.setRejected(false);
            context.setNeedsReview(false);
        }
        
        // A rejected record gets no child records and starts no link jobs. It is still returned,
        // so a rejected child still lands in its parent's list with its flag set.
        if (!context.isRejected()) {        
            // Second, extract the data for the collection
            // of one the sub record types of this record type
            for (RecordItem child : rec.getRecords()) {
                // Each element matched by the child's key location, relative to this record,
                // becomes one child record.
                List<Element> matchingRecords = DocumentEvaluator.evaluateInContext(child.getKey().getLocation(), pageContext);
                                
                // If there are no matching records
                if (matchingRecords == null || matchingRecords.isEmpty()) {
                    System.err.println("Could not find record of type " + child.getId() + " in context " + 
                            XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes());                    
                }
                else {
                    ArrayList<RecordData> children = new ArrayList<RecordData>();
                    
                    // For every matching context
                    for (Element matchingChildContext : matchingRecords) {
                        // Each child gets its own RecordData with this record as parent. The same
                        // topLevel flag, arch and page job are passed down, so links found in
                        // nested records count against this page.
                        children.add(handleRecord(topLevel, child, matchingChildContext, url, new RecordData(child.getKey().getTable(), child.getKey().getColumn() , context), arch, pageExtractionJob));
                    }
                    
                    // The list is created on first use and never replaced, so several pages
                    // filling the same context append to it.
                    if (!context.getOneToManyRecords().containsKey(child.getId())) {
                        context.getOneToManyRecords().put(child.getId(), new ArrayList<RecordData>());
                    }
                    
                    context.getOneToManyRecords().get(child.getId()).addAll(children);                
                }
            }
            
            // Third, extract the links
            for (LinkedItem link : rec.getLinks()) {
                // Link locations are also evaluated relative to the record's element.
                List<Element> matchingLinks = DocumentEvaluator.evaluateInContext(link.getLocation(), pageContext);
                                
                // If we could not find the link
                if (matchingLinks == null || matchingLinks.isEmpty()) {
                    System.err.println("Could not find link of type " + link.getId() + " in context " + 
                            XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes()); 
                }
                else {
                    // For every matching context
                    for (Element matchingLinkContext : matchingLinks) {

                        try {
                            List<Hyperlink> links = HyperlinkExtractor.getHyperlinksFromContext(matchingLinkContext, url);
                            
                            if (links != null && !links.isEmpty()) {                            
                                // A null or blank constraint means only the first hyperlink is
                                // followed; otherwise every hyperlink whose text matches is
                                // followed.
                                if (link.getConstraint() != null && !link.getConstraint().trim().isEmpty()) {
                                    System.out.println("There is a constraint: " + link.getConstraint());
                                    
                                    for (final Hyperlink l : links) {                                    
                                        // matches() tests the link's text, not its URL, and must
                                        // match the whole text: the constraint "Next" does not
                                        // match "Next page".
                                        if (l.getText().matches(link.getConstraint())) {
                                            System.out.println("Found a matching href: " + l.getLink());
                                            // The count is raised now, before the job is
                                            // scheduled, so the final done() in
                                            // extractionConfiguration cannot complete the page
                                            // early.
                                            pageExtractionJob.increaseOutstandingLinks();                        

                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The linked page is processed with the link's own
                                                    // configuration and this record as context, so its
                                                    // data is added to the record that held the link.
                                                    ConfigurationExtractionJob configurationExtractionJob = new ConfigurationExtractionJob(false, l.getLink(), link.getConfiguration(), arch, context, new ConfigurationExtractionJobDelegate() {

                                                        @Override
                                                        public void extractionDone() {
                                                            pageExtractionJob.decreaseOutstandingLinks();                                                            
                                                        }                                                        

                                                        @Override
                                                        public void exception(Exception e) {
                                                            Logger.getLogger(ConfigurationPageExtractor.class.getName()).log(Level.SEVERE, null, e);
                                                            // A failed link job also lowers the count, so it
                                                            // still lets the page job finish.
                                                            pageExtractionJob.decreaseOutstandingLinks();
                                                        }
                                                    });
                                                    configurationExtractionJob.extract();
                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    System.out.println("There was no constraint (or constraint was empty)");
                                    // Same counting as the constrained case, but only one job is
                                    // started.
                                    pageExtractionJob.increaseOutstandingLinks();                        

                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the first hyperlink found in the matched
                                            // element is used.
                                            ConfigurationExtractionJob configurationExtractionJob = new ConfigurationExtractionJob(false, links.get(0).getLink(), link.getConfiguration(), arch, context, new ConfigurationExtractionJobDelegate() {

                                                @Override
                                                public void extractionDone() {
                                                    pageExtractionJob.decreaseOutstandingLinks();                                                            
                                                }                                                        

                                                @Override
                                                public void exception(Exception e) {
                                                    Logger.getLogger(ConfigurationPageExtractor.class.getName()).log(Level.SEVERE, null, e);
                                                    pageExtractionJob.decreaseOutstandingLinks();
                                                }
                                            });
                                            configurationExtractionJob.extract();
                                        }
                                    });
                                }
                            }
                            else {
                                // Nothing is scheduled and the count is unchanged for this
                                // element.
                                System.err.println("Did not find link for " + link.getId() + " in context " + 
                                    XPathWrapperFactory.createXPathWrapper(pageContext).toIndexedNamePathWithSlashes());
                            }                            
                        }
                        catch (XPathExpressionException | ParserConfigurationException ex) {
                            // The failing element is logged and skipped; the remaining matched
                            // elements and link items still run.
                            Logger.getLogger(ConfigurationPageExtractor.class.getName()).log(Level.SEVERE, null, ex);
                        }                        
                    }
                }
            }        
        }
        
        // Returns the same object it was given, which the recursive call above adds to the
        // parent's children list.
        return context;
    }    
    
    public interface ConfigurationExtractorDelegate {
        void extractedConfiguration(ConfigurationData data);
    }
}
