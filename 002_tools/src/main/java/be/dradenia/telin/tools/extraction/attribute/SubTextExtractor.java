package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

/**
 * Takes a 1-based, inclusive range of space-separated words, strips ASCII punctuation from each,
 * and joins them with no separator.
 */
public class SubTextExtractor extends SingleValueExtractor {

    /**
     * -1 means unset and shows as an empty field. endIndex becomes -2 after unparsable input.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Cached results read by isValid. They must be recomputed whenever either index changes.
     */
    private boolean validStart;
    private boolean validEnd;

    /**
     * The -1 defaults leave both indexes invalid and the option fields empty.
     */
    public SubTextExtractor() {
        this(-1, -1);
    }

    public SubTextExtractor(int start, int end) {
        super(SUBTEXT);

        // Start is set first, because setStartIndex also rechecks end against the new start.
        setStartIndex(start);
        setEndIndex(end);
    }

    /**
     * Returns the start index of the range.
     *
     * @return The start of the range
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Sets the start index of the range.
     *
     * @param startIndex The start of the range
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
        validateStart();
        // End validity depends on the start, so changing the start must recheck it.
        validateEnd();
    }

    /**
     * Returns the end index of the range.
     *
     * @return The end of the range
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Sets the end index of the range.
     *
     * @param endIndex The end of the range
     */
    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
        validateEnd();
    }

    /**
     * Validates whether the start index is larger than 0.
     */
    private void validateStart() {
        // Positions are 1-based, so 0 and negative values are invalid.
        this.validStart = this.startIndex > 0;
    }

    /**
     * Validates whether the end index is at least the start index and larger than 0.
     */
    private void validateEnd() {
        // Start 3 with end 2 is invalid. End 1 is valid with start -1, though the start itself is
        // not.
        this.validEnd = this.endIndex >= this.startIndex && this.endIndex > 0;
    }

    /**
     * Returns "Range of text", since the extractor selects a<br />
     * range of words from the text content.
     *
     * @return "Range of text" string
     */
    @Override
    public String toString() {
        return "Range of text";
    }

    /**
     * Extracts the indicated words from the text content of the HTML tag.
     *
     * @param context The HTML fragment
     * @param recData The data to store the extracted value in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    @Override
    public void extract(Element context, RecordData recData, AttributeItem attrItem) {
        // Splits on single spaces only. "a  b" gives "a", "", "b", so the empty word counts as a
        // position. Tabs and newlines do not separate words.
        final String[] words = context.getTextContent().split(" ");
        // Clamps the end for this extraction only. For example, end 10 on a 4-word text reads up
        // to word 4, and the configured end stays 10.
        final int end = Math.min(endIndex, words.length);

        // A start past the word count fails this check because end was clamped below it. For
        // example, start 5 on 3 words gives end 3, which is less than 5.
        if (startIndex >= 1 && end >= startIndex) {
            final StringBuilder sb = new StringBuilder();
            // Converts 1-based inclusive positions to 0-based. "Hello, big world!" with range 1 to
            // 2 yields "Hellobig".
            for (int i = startIndex - 1; i <= end - 1; i++) {
                sb.append(words[i].replaceAll("\\p{Punct}", ""));
            }
            storeValue(sb.toString(), recData, attrItem);
        } else {
            // The fallback stores the whole text unfiltered, punctuation included, and logs the
            // indexes to stderr.
            storeValue(context.getTextContent(), recData, attrItem);
            System.err.println("SubTextExtractor has invalid indexes, extracting everything (start: " + startIndex + ", end: " + end + ", #words: " + words.length);
        }
    }

    /**
     * Checks both the start and end index, constructing a List of FailedValidation<br />
     * messages for each failed validation step.
     *
     * @return A list containing all failed validation steps
     */
    @Override
    public List<FailedValidation> isValid() {
        List<FailedValidation> result = new ArrayList<>();

        // Reports the flags kept by the setters, not a fresh check of the current indexes.
        if (!this.validStart) {
            result.add(new FailedValidation("Start index of text range extractor is invalid (must be >0)."));
        }

        if (!this.validEnd) {
            result.add(new FailedValidation("End index of text range extractor is invalid (must be >= start index)."));
        }

        return result;
    }

    /**
     * Returns a <code>VBox</code> containing a <code>Label</code> describing the functionality of the<br />
     * extractor, and some <code>TextField</code>s which may be filled in by the user.
     *
     * @return The options
     */
    @Override
    public VBox extractorOptions() {
        return new SubTextExtractorOptions(5);
    }

    /**
     * Returns a map containing an extractor_startindex and extractor_endindex key with their
     * respective indexes as values.
     *
     * @return The database fields
     */
    @Override
    public Map<String, Object> databaseFields() {
        Map<String, Object> fields = new HashMap<>();

        // extractor_endindex holds the configured end, unaffected by any extraction.
        fields.put("extractor_startindex", startIndex);
        fields.put("extractor_endindex", endIndex);

        return fields;
    }

    @Override
    public Extractor copy() {
        // The copy takes the configured end index as it stands.
        return new SubTextExtractor(this.getStartIndex(), this.getEndIndex());
    }

    /**
     * A <code>VBox</code> containing a <code>TextField</code> for the start index of the
     * range, another <code>TextField</code> for the end index of the range, and a
     * <code>Label</code> to describe their usage.
     */
    private class SubTextExtractorOptions extends VBox {

        /**
         * A <code>TextField</code> for taking the start index of the range to extract
         */
        private final TextField from;
        /**
         * A <code>TextField</code> for taking the end index of the range to extract
         */
        private final TextField to;

        /**
         * Default constructor, calls
         * {@link SubTextExtractorOptions#SubTextExtractorOptions(double spacing)}.
         */
        private SubTextExtractorOptions() {
            this(0);
        }

        /**
         * Initialises the <code>VBox</code> with the given parameter for the spacing. Creates a
         * <code>Label</code> containing a short description, and lays out a grid with the
         * <code>TextField</code>s, together with a <code>Label</code> indicating which of the
         * fields to use.
         *
         * @param spacing The vertical space between the items in this <code>VBox</code>
         */
        private SubTextExtractorOptions(double spacing) {
            super(spacing);
            from = new TextField();
            to = new TextField();

            Label l = new Label("Select which words to extract:");

            GridPane grid = new GridPane();
            grid.setMaxWidth(Double.MAX_VALUE);
            Label l1 = new Label("From:");
            Label l2 = new Label("To:");
            // -1 shows as empty, but -2 shows as "-2". The listeners are attached afterwards, so
            // these calls do not fire them.
            from.setText(startIndex == -1 ? "" : ("" + startIndex));
            to.setText(endIndex == -1 ? "" : ("" + endIndex));

            from.textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    setStart(t1);
                }
            });

            to.textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    setEnd(t1);
                }
            });

            GridPane.setHgrow(from, Priority.ALWAYS);
            GridPane.setHgrow(to, Priority.ALWAYS);

            grid.add(l1, 0, 0);
            grid.add(from, 1, 0);
            grid.add(l2, 0, 1);
            grid.add(to, 1, 1);
            grid.setPadding(new Insets(5));

            getChildren().addAll(new Node[]{l, grid});
        }

        /**
         * Parses the start index; unparsable input marks it as unset (-1).
         *
         * @param text The entered start index
         */
        private void setStart(String text) {
            // Unparsable or empty text sets startIndex directly to -1 without going through the
            // setter, so the validation calls below are needed on that path.
            try {
                setStartIndex(Integer.parseInt(text));
            } catch (Exception e) {
                startIndex = -1;
            }
            validateStart();
            validateEnd();
        }

        /**
         * Parses the end index; unparsable input marks it as invalid (-2).
         *
         * @param text The entered end index
         */
        private void setEnd(String text) {
            // Unparsable or empty text sets -2 directly, which fails validateEnd because it
            // requires a value above 0.
            try {
                setEndIndex(Integer.parseInt(text));
            } catch (Exception e) {
                endIndex = -2;
            }
            validateEnd();
        }
    }
}
