/*
 * Checked exception whose constructors each forward their arguments to Exception.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class MissingRecordException extends Exception {

    public MissingRecordException() {
    }

    public MissingRecordException(String string) {
        super(string);
    }

    public MissingRecordException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public MissingRecordException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public MissingRecordException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }

}
