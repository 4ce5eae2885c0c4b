package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.AttributeData;
import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;

/**
 * Base for extractors that yield at most one value per attribute id, stored in the record's
 * one-to-one attributes.
 */
public abstract class SingleValueExtractor extends Extractor {

    public SingleValueExtractor(int type) {
        super(type);
    }

    /**
     * Adds a key-value pair to the <code>RecordData</code> for an attribute that only allows one value.
     *
     * @param value The value to be added to the map
     * @param recData The data to store the extracted value in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    protected void storeValue(Object value, RecordData recData, AttributeItem attrItem) {
        // Null and empty strings are skipped, leaving any earlier value in place. Whitespace-only
        // strings and non-string values are stored as given.
        if (value != null) {
            if (value instanceof String) {
                if (!((String) value).isEmpty()) {
                    recData.getOneToOneAttributes().put(attrItem.getId(), new AttributeData<>(value, attrItem.getDestination(), attrItem.isKey()));

                }
            } else {
                recData.getOneToOneAttributes().put(attrItem.getId(), new AttributeData<>(value, attrItem.getDestination(), attrItem.isKey()));

            }
        }
    }
}
