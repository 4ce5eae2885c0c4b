/*
 * Checked exception whose constructors each forward their arguments unchanged to Exception.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class FailedCellExtractionException extends Exception {

    public FailedCellExtractionException() {
    }

    public FailedCellExtractionException(String string) {
        super(string);
    }

    public FailedCellExtractionException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public FailedCellExtractionException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public FailedCellExtractionException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }

}
