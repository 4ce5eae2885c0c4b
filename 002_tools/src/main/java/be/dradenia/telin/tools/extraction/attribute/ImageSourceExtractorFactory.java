/*
 * Factory labelled "Image source"; each createInstance call returns a new image-source extractor.
 */
package be.dradenia.telin.tools.extraction.attribute;

public class ImageSourceExtractorFactory extends AbstractExtractorFactory<ImageSourceExtractor> {

    public ImageSourceExtractorFactory() {
        super("Image source");
    }

    @Override
    public ImageSourceExtractor createInstance() {
        return new ImageSourceExtractor();
    }
}
