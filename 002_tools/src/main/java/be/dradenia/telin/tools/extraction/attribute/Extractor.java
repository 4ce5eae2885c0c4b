package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.validation.FailedValidation;
import be.dradenia.telin.tools.validation.Validation;

import java.util.List;
import java.util.Map;

import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

/**
 * Base for all extractors. The type constant identifies the kind of extractor, and it is the only
 * state that equals and hashCode look at.
 */
public abstract class Extractor implements Validation {

    /**
     * The text value of the tag is stored.
     */
    public static final int TEXT = 1;
    /**
     * The href of the link is stored.
     */
    public static final int LINK = 2;
    /**
     * The selected substring of the tag is stored.
     */
    public static final int SUBTEXT = 3;
    /**
     * The split text value of the tag is stored.
     */
    public static final int MULTIVALUE = 4;
    /**
     * The src of the image is stored.
     */
    public static final int IMAGESOURCE = 5;
    /**
     * Integer value
     */
    public static final int INTEGER = 6;
    /**
     * Double value
     */
    public static final int DOUBLE = 7;
    /**
     * regular expression
     */
    public static final int REGEX_TEXT = 8;

    /**
     * Holds one of the constants above. INTEGER and DOUBLE have no factory registered in
     * ExtractorFactoryManager.
     */
    private final int type;

    public Extractor(int type) {
        this.type = type;
    }

    /**
     * Must return a new instance with the same settings, so that editing the copy leaves this one
     * unchanged.
     */
    public abstract Extractor copy();

    public int getType() {
        return type;
    }

    public abstract void extract(Element element, RecordData data, AttributeItem parent);

    public abstract VBox extractorOptions();

    @Override
    public abstract List<FailedValidation> isValid();

    public abstract Map<String, Object> databaseFields();

    /**
     * Equality ignores settings. Two splitters with different delimiters are equal because both
     * have type MULTIVALUE.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Extractor) {
            Extractor e = (Extractor) obj;
            return e.getType() == this.getType();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + this.type;
        return hash;
    }
}
