/*
 * Checked exception whose constructors each pass their arguments straight to Exception.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class CouldNotInsertRecordException extends Exception {

    public CouldNotInsertRecordException() {
    }

    public CouldNotInsertRecordException(String string) {
        super(string);
    }

    public CouldNotInsertRecordException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public CouldNotInsertRecordException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The two booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public CouldNotInsertRecordException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }

}
