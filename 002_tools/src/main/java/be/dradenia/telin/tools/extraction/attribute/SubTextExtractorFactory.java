/*
 * Factory labelled "Range of text"; new extractors start with both indexes unset at -1, failing
 * validation.
 */
package be.dradenia.telin.tools.extraction.attribute;

public class SubTextExtractorFactory extends AbstractExtractorFactory<SubTextExtractor> {

    public SubTextExtractorFactory() {
        super("Range of text");
    }

    @Override
    public SubTextExtractor createInstance() {
        return new SubTextExtractor();
    }
}
