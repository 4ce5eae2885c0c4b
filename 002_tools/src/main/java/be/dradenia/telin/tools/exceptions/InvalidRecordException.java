package be.dradenia.telin.tools.exceptions;

/**
 * Thrown when a record, or the page context it is read from, is missing. This exception is
 * unchecked, so no throws clause is required.
 */
public class InvalidRecordException extends RuntimeException {

    public InvalidRecordException(String string) {
        super(string);
    }

}
