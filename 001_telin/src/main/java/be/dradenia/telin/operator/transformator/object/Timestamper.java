package be.dradenia.telin.operator.transformator.object;

/**
 * <p>
 * Timestamper adds a timestamp to a {@link be.dradenia.telin.datastructure.ComplexObject}.
 * </p>
 */
public class Timestamper extends AttributeAdder
{
	/**
	 * Instantiates a new Timestamper, with name "timestamp".
	 */
	public Timestamper()
	{
		// Each object gets the current time under "timestamp".
		super("timestamp", new TimestampGenerator());
	}
}
