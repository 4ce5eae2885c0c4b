/*
 * Base for per-character string filters: transform walks the input one char at a time, copies each
 * char the subclass's isValid accepts and writes the placeholder in place of each rejected one.
 */
package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import java.text.StringCharacterIterator;

public abstract class CharacterFilter extends Transformator<String, String> {

    private String placeholder;

    public CharacterFilter(String placeholder) {
        this.placeholder = placeholder;
    }

    public CharacterFilter() {
        // A one-space placeholder keeps the output as long as the input; a longer or empty
        // placeholder changes the length.
        this.placeholder = " ";
    }

    @Override
    public String transform(String s) {

        if (s != null) {
            StringBuilder result = new StringBuilder();
            StringCharacterIterator iterator = new StringCharacterIterator(s);

            char character = iterator.current();

            // current() already returns DONE for an empty string, so an empty input gives an empty
            // result.
            while (character != StringCharacterIterator.DONE) {
                if (this.isValid(character)) {
                    result.append(character);
                } else {
                    result.append(this.placeholder);
                }

                character = iterator.next();
            }

            return result.toString();
        }
        
        // A null input yields an empty string, not null.
        return ""; // return empty string

    }

    public abstract boolean isValid(Character c);

    /**
     * @return the placeholder
     */
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * @param placeholder the placeholder to set
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
