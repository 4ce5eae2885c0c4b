/*
 * Unchecked exception whose constructors each pass their arguments straight to RuntimeException.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class ObservableArrayListOperationException extends RuntimeException {

    public ObservableArrayListOperationException() {
    }

    public ObservableArrayListOperationException(String string) {
        super(string);
    }

    public ObservableArrayListOperationException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public ObservableArrayListOperationException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public ObservableArrayListOperationException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }
}
