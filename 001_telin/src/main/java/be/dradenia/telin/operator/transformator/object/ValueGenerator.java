package be.dradenia.telin.operator.transformator.object;

/**
 * Outputs sequential values of a certain type. What happens between outputs (the update) is type specific.
 *
 * @param <T>
 *            The type that this ValueGenerator 'generates'.
 */
public abstract class ValueGenerator<T>
{
	/**
	 * Gets the next value, and updates the generator so that the next value will be given next time.
	 * 
	 * @return The next value.
	 */
	public T nextValue()
	{
		// get runs before update, so the first call returns the initial value: a Sequencer yields
		// 1, then 2.
		T t = get();
		update();
		return t;
	}

	/**
	 * Updates the ValueGenerator to prepare it for getting the next value.
	 */
	protected abstract void update();

	/**
	 * @return The current value from this ValueGenerator.
	 */
	public abstract T get();
}
