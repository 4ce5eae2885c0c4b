package be.dradenia.telin.tools.extraction.attribute;

import be.dradenia.telin.tools.extraction.RecordData;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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
 * Stores one group from the first match of the pattern in the element text. With a "," separator,
 * it also rewrites the number format to use a dot.
 */
public class RegexTextExtractor extends SingleValueExtractor {

    private String pattern;
    private int groupToExtract;
    private String decimalSeparator;
    /**
     * Compiled fresh on every extract call, so pattern edits take effect at the next extraction.
     */
    private Pattern compiledPattern;

    public RegexTextExtractor() {
        // "[.]" is a character class for a literal dot, so the default pattern matches a run of
        // dots. The defaults are group 0 (the whole match) and "." as separator.
        this("([.]+)", 0, ".");
    }

    public RegexTextExtractor(String pattern, int groupToExtract, String decimalSeparator) {
        super(REGEX_TEXT);

        setPattern(pattern);
        setGroupToExtract(groupToExtract);
        setDecimalSeparator(decimalSeparator);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getGroupToExtract() {
        return groupToExtract;
    }

    public void setGroupToExtract(int groupToExtract) {
        this.groupToExtract = groupToExtract;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    @Override
    public String toString() {
        return "Regular Expression";
    }

    /**
     * Extracts the selected group of the first match of the pattern in the text content of the HTML tag.
     *
     * @param element The HTML fragment
     * @param recData The data to store the extracted value in
     * @param attrItem The attribute item that contains all the necessary information for this extraction
     */
    @Override
    public void extract(Element element, RecordData recData, AttributeItem attrItem) {
        final String textContent = element.getTextContent();

        // DOTALL lets "." cross line breaks in multi-line text content. A malformed pattern throws
        // PatternSyntaxException here; isValid reports it before a configuration is saved.
        compiledPattern = Pattern.compile(pattern, Pattern.DOTALL);
        final Matcher matcher = compiledPattern.matcher(textContent);

        // When nothing matches, nothing is stored, and any earlier value for this attribute stays.
        if (matcher.find()) {
            // The clamped group is written back to the field. For example, group 5 on a pattern
            // with 2 groups becomes 2, and that 2 is then reported by databaseFields and copy.
            // Negative values become 0.
            groupToExtract = Math.max(0, groupToExtract);
            groupToExtract = Math.min(groupToExtract, matcher.groupCount());

            // May be null when the group took no part in the match. For example, "(a)|b" matching
            // "b" gives null for group 1.
            String result = matcher.group(groupToExtract);

            if (result != null) {
                result = result.trim();
            }

            // A null or empty result is not stored, because storeValue ignores both.
            storeValue(adjustSeparator(result), recData, attrItem);
        }
    }

    /**
     * With a comma as decimal separator, drops the dots (thousands separators) and turns the comma into a dot.
     *
     * @param text The extracted text
     * @return The text with a dot as decimal separator
     */
    private String adjustSeparator(String text) {
        // Example: "1.234,56" with separator "," becomes "1234.56". With "." the text passes
        // through unchanged.
        if (text != null && decimalSeparator.equals(",")) {
            text = text.replace(".", "");
            text = text.replace(",", ".");
        }

        return text;
    }

    /**
     * Returns a List with a failed validation when the pattern does not compile.
     *
     * @return The failed validations, empty when the pattern is valid
     */
    @Override
    public List<FailedValidation> isValid() {
        List<FailedValidation> result = new ArrayList<>();
        try {
            Pattern.compile(pattern, Pattern.DOTALL);
        } catch (PatternSyntaxException ex) {
            result.add(new FailedValidation("Pattern of regular expression extractor is invalid: " + ex.getDescription() + "."));
        }
        return result;
    }

    /**
     * Returns a <code>VBox</code> with fields for the pattern, the group and the decimal separator.
     *
     * @return The options
     */
    @Override
    public VBox extractorOptions() {
        return new RegexTextExtractorOptions(5);
    }

    /**
     * Returns a map containing the regex pattern, the group to extract and the decimal separator.
     *
     * @return The database fields
     */
    @Override
    public Map<String, Object> databaseFields() {
        Map<String, Object> fields = new HashMap<>();

        fields.put("extractor_regex_pattern", pattern);
        // After an extraction, this is the clamped group, not necessarily the one entered.
        fields.put("extractor_regex_group", groupToExtract);
        fields.put("extractor_regex_decimal_separator", decimalSeparator);

        return fields;
    }

    @Override
    public Extractor copy() {

        // Goes through the getters, so the copy takes any group already clamped by extract.
        return new RegexTextExtractor(this.getPattern(), this.getGroupToExtract(), this.getDecimalSeparator());
    }

    /**
     * A <code>VBox</code> containing a <code>TextField</code> for the regex pattern, one for the
     * group to extract, one for the decimal separator, and a <code>Label</code> to describe their usage.
     */
    private class RegexTextExtractorOptions extends VBox {

        /**
         * A <code>TextField</code> for taking the regex pattern
         */
        private final TextField patternField;
        /**
         * A <code>TextField</code> for taking the group to extract
         */
        private final TextField groupField;

        /**
         * A <code>TextField</code> for taking the decimal separator
         */
        private final TextField decimalSeparatorField;

        /**
         * Default constructor, calls {@link RegexTextExtractorOptions#RegexTextExtractorOptions(double spacing)}.
         */
        private RegexTextExtractorOptions() {
            this(0);
        }

        /**
         * Initialises the <code>VBox</code> with the given parameter for the spacing. Creates
         * a <code>Label</code> containing a short description, and lays out a grid with the
         * <code>TextField</code>s, together with a <code>Label</code> indicating which of the
         * fields to use.
         *
         * @param spacing The vertical space between the items in this <code>VBox</code>
         */
        private RegexTextExtractorOptions(double spacing) {
            super(spacing);
            patternField = new TextField();
            groupField = new TextField();
            decimalSeparatorField = new TextField();

            Label l = new Label("Specify the regex pattern and the group within this pattern to extract:");

            GridPane grid = new GridPane();
            grid.setMaxWidth(Double.MAX_VALUE);
            Label l1 = new Label("Pattern:");
            Label l2 = new Label("Group:");
            Label l3 = new Label("Decimal separator:");
            // The fields are filled before the listeners are attached, so these setText calls do
            // not trigger the setters.
            patternField.setText(pattern);
            groupField.setText("" + groupToExtract);
            decimalSeparatorField.setText(decimalSeparator);

            patternField.textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    // Every keystroke replaces the pattern, including incomplete ones. It is only
                    // compiled at the next extract.
                    setPattern(t1);
                }
            });

            groupField.textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    setGroup(t1);
                }
            });

            decimalSeparatorField.textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                    setSeparator(t1);
                }
            });

            GridPane.setHgrow(patternField, Priority.ALWAYS);
            GridPane.setHgrow(groupField, Priority.ALWAYS);
            GridPane.setHgrow(decimalSeparatorField, Priority.ALWAYS);

            grid.add(l1, 0, 0);
            grid.add(patternField, 1, 0);
            grid.add(l2, 0, 1);
            grid.add(groupField, 1, 1);
            grid.add(l3, 0, 2);
            grid.add(decimalSeparatorField, 1, 2);
            grid.setPadding(new Insets(5));

            getChildren().addAll(new Node[]{l, grid});
        }

        /**
         * Non-numeric or empty text resets the group to 0, the whole match. Negative numbers are
         * accepted here and clamped to 0 at extraction.
         */
        private void setGroup(String text) {
            try {
                setGroupToExtract(Integer.parseInt(text));
            } catch (Exception e) {
                groupToExtract = 0;
            }
        }

        /**
         * Accepts only "." or "," as decimal separator, falling back to ".".
         *
         * @param text The entered separator
         */
        private void setSeparator(String text) {
            // The input is trimmed before comparing, so " , " is accepted as ",". An empty field
            // falls back to ".".
            if (text == null || (!text.trim().equals(".") && !text.trim().equals(","))) {
                setDecimalSeparator(".");
            } else {
                setDecimalSeparator(text.trim());
            }
        }
    }
}
