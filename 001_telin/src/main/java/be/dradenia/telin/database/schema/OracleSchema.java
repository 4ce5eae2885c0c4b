package be.dradenia.telin.database.schema;

import java.util.ArrayList;
import java.util.List;

/** A Schema read from an Oracle database, which also holds the names of the schema's sequences
 * (Oracle's replacement for auto-increment columns).
 */
public class OracleSchema extends Schema
{
	/**
	 * Names of the sequences in the schema.
	 */
	private List<String> sequences = new ArrayList<String>();
	
	public OracleSchema(String name)
	{
		super(name);
	}
	
	/** Returns the sequence names; the list itself is returned, so callers add to it
	 * 
	 * @return the list of sequence names
	 */
	public List<String> getSequences()
	{
		return sequences;
	}
}
