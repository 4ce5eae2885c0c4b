package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.AttributeData;
import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

/**
 * Splits the element text on the delimiter and adds each non-blank piece to the record's
 * one-to-many attributes under the attribute id.
 */
public class MultiValueExtractor extends Extractor {

    private String delimiter;

    /**
     * Starts with an empty delimiter, which isValid reports as a failure until a delimiter is
     * entered.
     */
    public MultiValueExtractor() {
        this("");
    }

    public MultiValueExtractor(String delimiter) {
        super(MULTIVALUE);

        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Adds the non-blank values to the one-to-many attributes of the record.
     *
     * @param values The values to store
     * @param recData The data to store the extracted values in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    protected void storeValues(ArrayList<String> values, RecordData recData, AttributeItem attrItem) {
        List<AttributeData> data = new ArrayList<>();
        for (String value : values) {
            // Skips null and whitespace-only pieces. For example, pieces "a", "", " " keep only
            // "a".
            if (value != null && !value.isEmpty() && !value.trim().isEmpty()) {
                data.add(new AttributeData(value, attrItem.getDestination(), attrItem.isKey()));
            }
        }
        // Creates the list for this id on first use. Later calls append, so extracting the same id
        // twice keeps both sets of values.
        if (!recData.getOneToManyAttributes().containsKey(attrItem.getId())) {
            recData.getOneToManyAttributes().put(attrItem.getId(), new ArrayList<>());
        }
        recData.getOneToManyAttributes().get(attrItem.getId()).addAll(data);
    }

    @Override
    public String toString() {
        return "Splitter";
    }

    /**
     * Splits the text content of the HTML tag into words, based on the delimiter.
     *
     * @param context The HTML fragment
     * @param recData The data to store the extracted value in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    @Override
    public void extract(Element context, RecordData recData, AttributeItem attrItem) {
        // The delimiter is matched literally by String.split. "a.b" split on "." gives "a" and
        // "b", and an empty delimiter splits between characters, so "ab" gives "a" and "b".
        // Trailing empty pieces are dropped.
        String[] values = context.getTextContent().split(Pattern.quote(delimiter));
        ArrayList<String> toStore = new ArrayList<>();
        for (String value : values) {
            // Trims each piece, so "red, green" split on "," yields "red" and "green".
            toStore.add(value.trim());
        }
        storeValues(toStore, recData, attrItem);
    }

    /**
     * Returns a <code>VBox</code> containing a <code>TextField</code>
     * for specifying the delimiter string used to split the text content into multiple words;
     * and a <code>Label</code> to describe its function.
     *
     * @return A <code>VBox</code> containing the elements mentioned above
     */
    @Override
    public VBox extractorOptions() {
        VBox b = new VBox(5);
        BorderPane bp = new BorderPane();
        bp.setMaxWidth(Double.MAX_VALUE);

        Label l = new Label("Delimiter:");
        TextField tf = new TextField();
        tf.setText(delimiter);
        tf.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                // Stores the typed text trimmed, so a delimiter of a single space becomes empty
                // and fails validation. The field itself still shows the untrimmed text.
                delimiter = t1.trim();
            }
        });

        BorderPane.setMargin(l, new Insets(0, 5, 0, 5));
        BorderPane.setMargin(tf, new Insets(0, 5, 0, 0));
        bp.setLeft(l);
        bp.setCenter(tf);

        b.getChildren().add(bp);

        return b;
    }

    @Override
    public List<FailedValidation> isValid() {
        List<FailedValidation> result = new ArrayList<>();

        // Null or empty fails. An empty delimiter can also result from trimming a whitespace-only
        // entry.
        if (this.delimiter == null || this.delimiter.isEmpty()) {
            result.add(new FailedValidation("Undefined delimiter for Splitter extractor."));
        }

        return result;
    }

    @Override
    public Map<String, Object> databaseFields() {
        Map<String, Object> fields = new HashMap<>();

        fields.put("extractor_delimiter", delimiter);

        return fields;
    }

    @Override
    public Extractor copy() {
        // The copy carries the current delimiter.
        return new MultiValueExtractor(this.delimiter);
    }
}
