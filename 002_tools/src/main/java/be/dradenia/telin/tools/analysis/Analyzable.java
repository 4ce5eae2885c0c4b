/*
 * A HashMap from String keys to String values, adding no members.
 */
package be.dradenia.telin.tools.analysis;

import java.util.HashMap;

public class Analyzable extends HashMap<String, String> {
}
