/*
 * Base for factories that each create one kind of extractor and are labelled by the description
 * passed to the constructor, which toString returns.
 */
package be.dradenia.telin.tools.extraction.attribute;

public abstract class AbstractExtractorFactory<T extends Extractor> {

    private final String description;

    public AbstractExtractorFactory(String description) {
        this.description = description;
    }

    public abstract T createInstance();

    @Override
    public String toString() {
        return description;
    }
}
