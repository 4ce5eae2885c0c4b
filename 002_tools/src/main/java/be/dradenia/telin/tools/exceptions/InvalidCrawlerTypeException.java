/*
 * Unchecked exception whose constructors each forward their arguments to RuntimeException.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class InvalidCrawlerTypeException extends RuntimeException {

    public InvalidCrawlerTypeException() {
    }

    public InvalidCrawlerTypeException(String string) {
        super(string);
    }

    public InvalidCrawlerTypeException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public InvalidCrawlerTypeException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public InvalidCrawlerTypeException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }
}
