/*
 * A string set, read by sortBuffer as a signature's primary key.
 */
package be.dradenia.telin.database.schema;

import java.util.HashSet;

public class Key extends HashSet<String> {}
