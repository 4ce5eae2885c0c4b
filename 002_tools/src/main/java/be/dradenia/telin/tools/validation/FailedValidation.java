package be.dradenia.telin.tools.validation;

/**
 * One failed check of a Validation, described by a message for the user.
 */
public class FailedValidation {

    private final String message;

    public FailedValidation(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }

}
