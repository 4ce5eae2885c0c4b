package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

/**
 * Stores the href attribute as written, without resolving it against any base.
 */
public class LinkExtractor extends SingleValueExtractor {

    public LinkExtractor() {
        super(LINK);
    }

    /**
     * Extracts the href-attribute of the given element and stores it as a string value.
     *
     * @param context The HTML fragment
     * @param recData The data to store the extracted value in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    @Override
    public void extract(Element context, RecordData recData, AttributeItem attrItem) {
        // A missing href yields an empty string, which storeValue ignores.
        storeValue(context.getAttribute("href"), recData, attrItem);
    }

    /**
     * Returns "Hyperlink" since this is a<br />
     * <code>Hyperlink</code> search.
     *
     * @return "Hyperlink" string
     */
    @Override
    public String toString() {
        return "Hyperlink";
    }

    @Override
    public VBox extractorOptions() {

        return null;
    }

    @Override
    public List<FailedValidation> isValid() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, Object> databaseFields() {
        Map<String, Object> fields = new HashMap<>();

        return fields;
    }

    @Override
    public Extractor copy() {
        return new LinkExtractor();
    }
}
