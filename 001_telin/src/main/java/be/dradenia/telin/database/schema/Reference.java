package be.dradenia.telin.database.schema;

import java.util.HashMap;

/** A Reference represents a foreign key of a table: it maps each referencing attribute (column) of that
 * table to the attribute it references in the referenced table, and holds the constraint's name and its
 * ON DELETE and ON UPDATE rules. A reference read from a declared constraint is observed; one that was only
 * guessed is not.
 */
public class Reference extends HashMap<String, String>
{
	/**
	 * The rule used when no other was set, the SQL default.
	 */
	private static final String NO_ACTION = "NO ACTION";
	
	/**
	 * The table that is referenced.
	 */
	private Signature referenced;
	
	/**
	 * The constraint name; null until one is read or generated.
	 */
	private String name;
	
	private String onDelete = NO_ACTION;
	private String onUpdate = NO_ACTION;
	
	/**
	 * True for a reference declared in the database, false for a guessed one.
	 */
	private boolean observed = true;
	
	/** Creates an empty reference to the given table
	 * 
	 * @param referenced the referenced table
	 */
	public Reference(Signature referenced)
	{
		this.referenced = referenced;
	}
	
	public Signature getReferenced()
	{
		return referenced;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/** Returns the ON DELETE rule, e.g. "CASCADE", "SET NULL" or "NO ACTION"
	 * 
	 * @return the rule, "NO ACTION" when none was set
	 */
	public String getOnDelete()
	{
		return onDelete == null ? NO_ACTION : onDelete;
	}
	
	public void setOnDelete(String onDelete)
	{
		this.onDelete = onDelete;
	}
	
	/** Returns the ON UPDATE rule, e.g. "CASCADE", "SET NULL" or "NO ACTION"
	 * 
	 * @return the rule, "NO ACTION" when none was set
	 */
	public String getOnUpdate()
	{
		return onUpdate == null ? NO_ACTION : onUpdate;
	}
	
	public void setOnUpdate(String onUpdate)
	{
		this.onUpdate = onUpdate;
	}
	
	public boolean isObserved()
	{
		return observed;
	}
	
	public void setObserved(boolean observed)
	{
		this.observed = observed;
	}
}
