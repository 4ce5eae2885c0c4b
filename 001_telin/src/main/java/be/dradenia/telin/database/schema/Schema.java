package be.dradenia.telin.database.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A Schema represents a database schema, and contains mappings between the table's names and the Signature
 * objects used for schematic representation of the schema.
 * 
 */
public class Schema extends HashMap<String, Signature>
{
	/**
	 * Used by toString and the accessors only; tables are keyed by their own names.
	 */
	private String name;
	
	/** Public constructor of schema
	 * 
	 */
	public Schema(String name)
	{
		this.name = name;
	}
	
	/**
	 * Without a name the schema is called "default".
	 */
	public Schema()
	{
		name = "default";
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	/** Returns a list of all tables as defined in the Schema
	 * @return the list of tables
	 */
	public List<Signature> getSignatures()
	{
		// A fresh list on each call, so callers may edit it without touching the map; its order
		// follows HashMap iteration and is unspecified.
		List<Signature> listOfSignatures = new ArrayList<Signature>();
		listOfSignatures.addAll(values());
		return listOfSignatures;
	}
	
	/** Returns a list of all tables in the schema that do not reference any table of the schema
	 * 
	 * @return the list of tables that reference no other table
	 */
	public List<Signature> getUnreferencedSignatures()
	{
		// manipulate a local copy of the list of signatures
		List<Signature> sigs = new ArrayList<Signature>(values());
		
		// iterate over all signatures in the schema and remove the tables referencing them from the list
		for(Signature signature : values())
			sigs.removeAll(getReferencingSignatures(signature));
		
		// return the resulting list
		return sigs;
	}
	
	/** Returns a list of all tables that reference a given signature in the Schema
	 * 
	 * @param inputSignature the Signature (table) in the schema of which the listed tables reference to
	 * @return a list of signatures of all tables that reference the given signature in the schema
	 */
	public List<Signature> getReferencingSignatures(Signature inputSignature)
	{
		List<Signature> listOfReferencingSignatures = new ArrayList<Signature>();
		List<Signature> listOfSignatures = getSignatures();
		
		// Every table, including inputSignature itself, is tested with referencesTo.
		for(int i=0; i<listOfSignatures.size(); i++)
		{
			Signature candidate = listOfSignatures.get(i);
			if(candidate.referencesTo(inputSignature))
				listOfReferencingSignatures.add(candidate);
		}
		
		return listOfReferencingSignatures;
	}
	
	/** Returns a list of all tables that reference a given signature in the Schema
	 * 
	 * @param signatureName the name of the Signature table in the schema of which the listed tables reference to
	 * @return a list of signatures of all tables that reference the given signature in the schema
	 */
	public List<Signature> getReferencingSignatures(String signatureName)
	{
		// An unknown name makes get return null, which is passed on as is.
		return getReferencingSignatures(get(signatureName));
	}
	
	/** Removes all references to the given signature from all tables this schema, and removes 
	 * the signature itself.
	 * 
	 * @param signature the signature and its references to be removed
	 * @return true if the signature existed in the schema and has been removed, false otherwise.
	 */
	public boolean removeSignature(Signature signature)
	{
		// loop over all signatures in the schema to remove al references to the given signature
		List<Signature> listOfSignatures = getSignatures();
		// References are stripped from every table even if the signature is not in the map, so a
		// false return may still have changed other tables.
		for(int i=0; i<listOfSignatures.size(); i++)
			listOfSignatures.get(i).removeReferenceTo(signature);
		
		// remove the given signature
		if(this.containsKey(signature.getName()))
		{
			// Removal goes by name, so another Signature object with the same name is removed too.
			this.remove(signature.getName());
			return true;
		}
		
		return false;
	}
	
	/** Adds a new Signature (table) to this Schema, keyed by its name
	 * 
	 * @param signature the signature to add
	 */
	public void addSignature(Signature signature)
	{
		// A second signature with the same name replaces the first.
		put(signature.getName(), signature);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
