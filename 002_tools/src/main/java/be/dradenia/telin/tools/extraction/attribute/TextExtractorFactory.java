/*
 * Builds a new TextExtractor on each createInstance() call, under the same "All text" label.
 */
package be.dradenia.telin.tools.extraction.attribute;

public class TextExtractorFactory extends AbstractExtractorFactory<TextExtractor> {

    public TextExtractorFactory() {
        super("All text");
    }
    
    @Override
    public TextExtractor createInstance() {
        return new TextExtractor();
    }    
}
