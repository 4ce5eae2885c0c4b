package be.dradenia.telin.database.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A Signature represents one table: it maps each attribute (column) name to the map of its properties,
 * such as "datatype", "default_value", "is_key_attribute", "is_indexed", "is_nullable", "is_autoincrement"
 * and "is_unique", and holds the table's name, type, row count and the references (foreign keys) it makes.
 * 
 * Signatures are used as map keys and set members while their content changes, so two signatures are
 * equal when they are the same object or carry the same name; the attributes play no part.
 */
public class Signature extends HashMap<String, Map<String, Object>>
{
	/**
	 * The table name; the key of this signature in its Schema.
	 */
	private String name;
	
	/**
	 * The table type as the database reports it, e.g. "BASE TABLE" or "VIEW".
	 */
	private String type = "";
	
	/**
	 * Number of rows, as counted by the Schematizer.
	 */
	private int rowCount;
	
	/**
	 * The foreign keys of this table, in the order they were added.
	 */
	private List<Reference> references = new ArrayList<Reference>();
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/** Returns the table type, or an empty string when none was set
	 * 
	 * @return the type of the table
	 */
	public String getType()
	{
		return type == null ? "" : type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public int getRowCount()
	{
		return rowCount;
	}
	
	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}
	
	/** Returns the references of this table; the list itself is returned, so changes to it change the signature
	 * 
	 * @return the list of references, empty when there are none
	 */
	public List<Reference> getReferences()
	{
		return references;
	}
	
	/** Replaces the references of this table
	 * 
	 * @param references the new list of references
	 */
	public void setReferences(List<Reference> references)
	{
		this.references = references;
	}
	
	/** Returns the attribute names, in the iteration order of keySet
	 * 
	 * @return a new set holding the names of all attributes
	 */
	public Set<String> getAttributeNames()
	{
		return new LinkedHashSet<String>(keySet());
	}
	
	/** Returns one property of an attribute
	 * 
	 * @param attribute the attribute name
	 * @param property the property name, e.g. "datatype"
	 * @return the value of the property, or null when the attribute or the property is absent
	 */
	public Object getAttributeProperty(String attribute, String property)
	{
		Map<String, Object> properties = get(attribute);
		return properties == null ? null : properties.get(property);
	}
	
	/** Sets one property of an attribute, adding the attribute when it is not there yet
	 * 
	 * @param attribute the attribute name
	 * @param property the property name, e.g. "datatype"
	 * @param value the value of the property
	 */
	public void setAttributeProperty(String attribute, String property, Object value)
	{
		Map<String, Object> properties = get(attribute);
		if(properties == null)
		{
			properties = new HashMap<String, Object>();
			put(attribute, properties);
		}
		properties.put(property, value);
	}
	
	/** Indicates whether the attribute is part of the primary key
	 * 
	 * @param attribute the attribute name
	 * @return true only if the attribute's "is_key_attribute" property is true
	 */
	public boolean isKeyAttribute(String attribute)
	{
		return Boolean.TRUE.equals(getAttributeProperty(attribute, "is_key_attribute"));
	}
	
	/** Returns the attributes that form the primary key
	 * 
	 * @return the key attributes, an empty Key when the table has none
	 */
	public Key getPrimaryKey()
	{
		Key key = new Key();
		for(String attribute : keySet())
			if(isKeyAttribute(attribute))
				key.add(attribute);
		return key;
	}
	
	/** Returns the attributes that take part in a reference to another table
	 * 
	 * @return the referencing attributes of all references
	 */
	public Set<String> getReferencingAttributes()
	{
		Set<String> attributes = new LinkedHashSet<String>();
		for(Reference reference : references)
			attributes.addAll(reference.keySet());
		return attributes;
	}
	
	/** Indicates whether the attribute takes part in a reference to another table
	 * 
	 * @param attribute the attribute name
	 * @return true if a reference of this table holds the attribute as referencing attribute
	 */
	public boolean isReferencingAttribute(String attribute)
	{
		for(Reference reference : references)
			if(reference.containsKey(attribute))
				return true;
		return false;
	}
	
	/** Returns the table that the given attribute references
	 * 
	 * @param attribute a referencing attribute of this table
	 * @return the referenced signature of the first reference holding the attribute, or null if none does
	 */
	public Signature getReferencedSignature(String attribute)
	{
		for(Reference reference : references)
			if(reference.containsKey(attribute))
				return reference.getReferenced();
		return null;
	}
	
	/** Indicates whether this table references the given table
	 * 
	 * @param signature the possibly referenced table
	 * @return true if one of the references points to the given signature
	 */
	public boolean referencesTo(Signature signature)
	{
		for(Reference reference : references)
			if(reference.getReferenced() != null && reference.getReferenced().equals(signature))
				return true;
		return false;
	}
	
	/** Removes every reference of this table that points to the given table
	 * 
	 * @param signature the referenced table
	 */
	public void removeReferenceTo(Signature signature)
	{
		for(int i = 0; i < references.size(); i++)
		{
			Reference reference = references.get(i);
			if(reference.getReferenced() != null && reference.getReferenced().equals(signature))
			{
				references.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Equal to itself and to any signature with the same non-null name, whatever the attributes.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(!(o instanceof Signature) || name == null)
			return false;
		return name.equals(((Signature)o).name);
	}
	
	/**
	 * Follows the name only, so the hash stays put while attributes and references change.
	 */
	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}
}
