package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.schema.Signature;

/**
 * Iterator-like source of parameter values. Callers check hasNext() before next(), and reset()
 * returns to the start point.
 */
public abstract class AbstractParameterGenerator<T> {

    /**
     * Get next parrameter value of a sequence of parameter values.
     * @return next parameter value
     */
    public abstract T next();

    /**
     * Get state of the generator. If there is no next object, false will be returned.
     * true otherwise  
     * @return state of generator,
     */
    public abstract boolean hasNext();

    /**
     * Reset generator to start point
     */
    public abstract void reset();

    /**
     * Return describing signature
     * @return signature describing the parameter to be generated
     */
    public abstract Signature getSignature();
}
