/*
 * Factory labelled "Regular Expression"; new extractors start with pattern "([.]+)", group 0 and
 * separator ".".
 */
package be.dradenia.telin.tools.extraction.attribute;

public class RegexTextExtractorFactory extends AbstractExtractorFactory<RegexTextExtractor> {

    public RegexTextExtractorFactory() {
        super("Regular Expression");
    }

    @Override
    public RegexTextExtractor createInstance() {
        return new RegexTextExtractor();
    }
}
