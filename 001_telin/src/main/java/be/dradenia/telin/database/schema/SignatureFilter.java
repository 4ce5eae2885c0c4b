package be.dradenia.telin.database.schema;

/**
 * Per-table predicate; a Schematizer takes instances through addFilter.
 */
public abstract class SignatureFilter
{
	/** Indicates whether the input signature should be accepted for further use or not (i.e., returns false when input is filtered out).
	 * @param input Signature to evaluate
	 * @return true if the Signature is accepted for further use, false otherwise
	 */
	public abstract boolean accept(Signature input);
}
