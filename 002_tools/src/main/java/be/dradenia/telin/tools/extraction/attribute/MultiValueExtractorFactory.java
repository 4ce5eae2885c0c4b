/*
 * Factory labelled "Splitter"; its extractors start with an empty delimiter, which isValid
 * reports.
 */
package be.dradenia.telin.tools.extraction.attribute;

public class MultiValueExtractorFactory extends AbstractExtractorFactory<MultiValueExtractor> {

    public MultiValueExtractorFactory() {
        super("Splitter");
    }

    @Override
    public MultiValueExtractor createInstance() {
        return new MultiValueExtractor();
    }
}
