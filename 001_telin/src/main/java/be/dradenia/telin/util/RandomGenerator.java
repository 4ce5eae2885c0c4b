package be.dradenia.telin.util;

/**
 * A generator of random items.
 *
 * @param <T> the type of the generated items
 */
public abstract class RandomGenerator<T> {
    
    /**
     * Get the next generated item
     */
    public abstract T next();
}
