package be.dradenia.telin.tools.exceptions;

/**
 * Thrown when a taxonomy holds no concept of the given name. Checked, so callers must catch or
 * declare it.
 */
public class NoSuchConceptException extends Exception {

    public NoSuchConceptException(String string) {
        super(string);
    }

}
