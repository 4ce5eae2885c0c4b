/*
 * Abstract type whose only member is the argument-less hook extractValue.
 */
package be.dradenia.telin.tools.filters;

public abstract class Field {
    public abstract void extractValue();
}
