package be.dradenia.telin.tools.extraction.document;

import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.relevance.RelevanceChecker;

import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Delegate to let the crawler know hyperlinks have been extracted.
 */
public interface HyperlinkExtractorDelegate {

    /**
     * Called for each batch. done is true only on the final call, and that call's map may be
     * empty.
     */
    public void extractedHyperlinks(Map<URL, Document> hyperLinks, OrgUnit orgUnit, RelevanceChecker checker, boolean done);
}
