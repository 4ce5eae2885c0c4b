/*
 * Enumerates four attribute categories: CODE, SPACE_INJECTION, BASIC and DO_NOT_CLEAN.
 */
package be.dradenia.telin.operator.transformator;

public enum AttributeType {
    CODE, SPACE_INJECTION, BASIC, DO_NOT_CLEAN;
}
