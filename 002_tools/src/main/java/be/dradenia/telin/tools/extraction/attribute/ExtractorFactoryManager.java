/*
 * A lazily created singleton holds a map from extractor type code to the factory for that type.
 * Static helpers bypass the factories and construct extractors with given settings. Callers get
 * the shared instance through sharedInstance, then read factories by type code from the map or as
 * a list.
 */
package be.dradenia.telin.tools.extraction.attribute;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ExtractorFactoryManager {

    private static ExtractorFactoryManager instance;

    /**
     * Keyed by the Extractor type constants. INTEGER and DOUBLE get no entry, so looking them up
     * returns null.
     */
    private final Map<Integer, AbstractExtractorFactory<? extends Extractor>> extractorFactoryMap;

    private ExtractorFactoryManager() {
        extractorFactoryMap = new HashMap<>();

        extractorFactoryMap.put(Extractor.TEXT, new TextExtractorFactory());
        extractorFactoryMap.put(Extractor.LINK, new LinkExtractorFactory());
        extractorFactoryMap.put(Extractor.SUBTEXT, new SubTextExtractorFactory());
        extractorFactoryMap.put(Extractor.MULTIVALUE, new MultiValueExtractorFactory());
        extractorFactoryMap.put(Extractor.IMAGESOURCE, new ImageSourceExtractorFactory());
        extractorFactoryMap.put(Extractor.REGEX_TEXT, new RegexTextExtractorFactory());
    }

    /**
     * Returns the map itself, so a caller's changes are seen by every later user of the shared
     * instance.
     */
    public Map<Integer, AbstractExtractorFactory<? extends Extractor>> getExtractorFactoryMap() {
        return extractorFactoryMap;
    }

    /**
     * Builds a new list on each call, ordered by HashMap iteration rather than by type code.
     */
    public ObservableList<AbstractExtractorFactory<? extends Extractor>> getExtractorFactories() {
        return FXCollections.observableArrayList(extractorFactoryMap.values());
    }

    /**
     * Creates the instance on the first call only, so the map is filled once and reused
     * afterwards.
     */
    public static ExtractorFactoryManager sharedInstance() {
        if (instance == null) {
            instance = new ExtractorFactoryManager();
        }

        return instance;
    }

    public static TextExtractor createTextExtractor() {
        return new TextExtractor();
    }

    public static LinkExtractor createLinkExtractor() {
        return new LinkExtractor();
    }
    
    public static MultiValueExtractor createMultiValueExtractor(String delimiter) {
        return new MultiValueExtractor(delimiter);
    }
    
    public static SubTextExtractor createSubTextExtractor(int start, int end) {
        return new SubTextExtractor(start, end);
    }
    
    public static Extractor createImageSourceExtractor() {
        return new ImageSourceExtractor();
    }
    
    /**
     * The pattern is not compiled here. A malformed one shows up in isValid, or as an exception on
     * extraction.
     */
    public static Extractor createRegexTextExtractor(String regexPattern, int regexGroupToExtract, String decimalSeparator) {
        return new RegexTextExtractor(regexPattern, regexGroupToExtract, decimalSeparator);
    }
}
