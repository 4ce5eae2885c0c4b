/*
 * Ordered signature list; a Line holds a sequence of these groups.
 */
package be.dradenia.telin.database.schema.diagram;

import be.dradenia.telin.database.schema.Signature;

import java.util.ArrayList;

public class Buffer extends ArrayList<Signature>
{
}
