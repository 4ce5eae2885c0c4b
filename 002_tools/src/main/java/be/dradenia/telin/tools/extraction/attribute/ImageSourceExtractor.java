/*
 * Stores an element's src attribute as the record's single value for the attribute. There is
 * nothing to configure or persist beyond the type.
 */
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

public class ImageSourceExtractor extends SingleValueExtractor {

    public ImageSourceExtractor() {
        super(IMAGESOURCE);
    }

    @Override
    public Extractor copy() {
        return new ImageSourceExtractor();
    }

    @Override
    public void extract(Element element, RecordData recData, AttributeItem attrItem) {
        // The DOM getAttribute returns an empty string when src is absent, and storeValue skips
        // empty strings, so no entry is written then.
        storeValue(element.getAttribute("src"), recData, attrItem);
    }

    @Override
    public VBox extractorOptions() {
        // There is no options panel, so callers receive null.
        return null;
    }

    @Override
    public List<FailedValidation> isValid() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, Object> databaseFields() {
        Map<String, Object> fields = new HashMap<>();

        // Left empty because the extractor has no settings.
        return fields;
    }

    @Override
    public String toString() {
        return "ImageSource";
    }
}
