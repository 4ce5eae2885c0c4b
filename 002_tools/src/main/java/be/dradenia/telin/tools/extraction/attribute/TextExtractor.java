/*
 * Extracts every piece of text under a matched element as one value. It joins the element's text
 * content, strips line feeds and trims it, then passes the result to storeValue for the attribute.
 * It has no options and never fails validation, and copy() returns a fresh instance because the
 * extractor holds no state of its own.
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

public class TextExtractor extends SingleValueExtractor {

    public TextExtractor() {
        super(1);
    }
    
    @Override
    public void extract(Element context, RecordData recData, AttributeItem attrItem) {                
        // getTextContent joins the text of all descendants, so "<p>Foo <b>bar</b>\n</p>" yields
        // "Foo bar". Only '\n' is removed; '\r' and tabs inside the text stay, while trim() drops
        // them at the ends.
        storeValue(context.getTextContent().replaceAll("\n", "").trim(), recData, attrItem);
    }

    @Override
    public String toString() {
        return "All text";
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
        // The map is empty, so nothing about this extractor is written to the database beyond its
        // type.
        return fields;        
    }
    
    @Override
    public Extractor copy() {
        return new TextExtractor();
    }
}
