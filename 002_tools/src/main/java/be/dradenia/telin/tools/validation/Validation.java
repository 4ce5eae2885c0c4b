/*
 * Contract for validity checks, where each implementation reports problems as a list of
 * FailedValidation entries.
 */
package be.dradenia.telin.tools.validation;

import java.util.List;

public interface Validation {

    List<FailedValidation> isValid();
}
