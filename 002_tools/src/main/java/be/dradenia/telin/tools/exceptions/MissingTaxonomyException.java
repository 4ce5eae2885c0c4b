/*
 * Unchecked exception whose constructors each forward their arguments to RuntimeException.
 */
package be.dradenia.telin.tools.exceptions;

/**
 * Generic exception.
 */
public class MissingTaxonomyException extends RuntimeException {

    public MissingTaxonomyException() {
    }

    public MissingTaxonomyException(String string) {
        super(string);
    }

    public MissingTaxonomyException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public MissingTaxonomyException(Throwable thrwbl) {
        super(thrwbl);
    }

    /**
     * The booleans are Throwable's enableSuppression and writableStackTrace flags.
     */
    public MissingTaxonomyException(String string, Throwable thrwbl, boolean bln, boolean bln1) {
        super(string, thrwbl, bln, bln1);
    }
}
