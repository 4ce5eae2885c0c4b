package be.dradenia.telin.database.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Guesses foreign keys that the database does not declare, and only where the guess is hardly in doubt:
 * an attribute is taken to reference another table when it bears the name of that table's single-attribute
 * primary key (ignoring letter case), exactly one other table has such a key, the datatypes agree where both
 * are known, and the attribute is neither the table's own single-attribute key nor already part of a
 * reference. The guessed references are not observed.
 */
public class ReluctantReferenceFinder implements ReferenceFinder
{
	/** Returns the guessed references per referencing table
	 * 
	 * @param schema the schema to search
	 * @return a map from the name of each referencing table to its guessed references; tables without a
	 * guess are left out
	 */
	@Override
	public Map<String, List<Reference>> findMissingReferences(Schema schema)
	{
		Map<String, List<Reference>> missingReferences = new HashMap<String, List<Reference>>();
		
		// collect the tables with a single-attribute primary key, by that key's name in lower case
		Map<String, List<Signature>> tablesByKey = new HashMap<String, List<Signature>>();
		for(Signature signature : schema.values())
		{
			Key key = signature.getPrimaryKey();
			if(key.size() == 1)
			{
				String keyName = key.iterator().next().toLowerCase();
				if(!tablesByKey.containsKey(keyName))
					tablesByKey.put(keyName, new ArrayList<Signature>());
				tablesByKey.get(keyName).add(signature);
			}
		}
		
		for(Signature signature : schema.values())
		{
			Key ownKey = signature.getPrimaryKey();
			
			for(String attribute : signature.keySet())
			{
				// the table's own key and attributes that already reference something are left alone
				if((ownKey.size() == 1 && ownKey.contains(attribute)) || signature.isReferencingAttribute(attribute))
					continue;
				
				List<Signature> candidates = new ArrayList<Signature>();
				if(tablesByKey.containsKey(attribute.toLowerCase()))
					for(Signature candidate : tablesByKey.get(attribute.toLowerCase()))
						if(!candidate.equals(signature))
							candidates.add(candidate);
				
				// no guess when no table or more than one table fits
				if(candidates.size() != 1)
					continue;
				
				Signature referenced = candidates.get(0);
				String referencedAttribute = referenced.getPrimaryKey().iterator().next();
				
				Object datatype = signature.getAttributeProperty(attribute, "datatype");
				Object referencedDatatype = referenced.getAttributeProperty(referencedAttribute, "datatype");
				if(datatype != null && referencedDatatype != null
						&& !datatype.toString().equalsIgnoreCase(referencedDatatype.toString()))
					continue;
				
				Reference reference = new Reference(referenced);
				reference.put(attribute, referencedAttribute);
				reference.setObserved(false);
				
				if(!missingReferences.containsKey(signature.getName()))
					missingReferences.put(signature.getName(), new ArrayList<Reference>());
				missingReferences.get(signature.getName()).add(reference);
			}
		}
		
		return missingReferences;
	}
}
