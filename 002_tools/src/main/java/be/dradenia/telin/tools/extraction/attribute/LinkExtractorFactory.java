/*
 * Factory labelled "Hyperlink" that returns a new href-reading link extractor on each call.
 */
package be.dradenia.telin.tools.extraction.attribute;

public class LinkExtractorFactory extends AbstractExtractorFactory<LinkExtractor> {

    public LinkExtractorFactory() {
        super("Hyperlink");
    }

    @Override
    public LinkExtractor createInstance() {
        return new LinkExtractor();
    }
}
