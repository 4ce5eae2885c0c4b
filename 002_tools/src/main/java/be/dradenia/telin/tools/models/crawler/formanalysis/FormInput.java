package be.dradenia.telin.tools.models.crawler.formanalysis;

/**
 * An input field of a form: its name, its default value and its type (e.g. "text", "hidden").
 * Value and type may be null when only the name is known.
 */
public class FormInput {

    private final String name;
    private final String value;
    private final String type;

    public FormInput(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }

}
