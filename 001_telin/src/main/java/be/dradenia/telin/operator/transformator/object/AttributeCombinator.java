package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Adds one attribute built by combine from the values of all source attributes. Subclasses define
 * how values are combined.
 */
public abstract class AttributeCombinator<U> extends ComplexObjectTransformator
{
	protected Set<String> sourceAttributes;
	protected String newAttribute;

	/**
	 * Combines the source attributes of the specified {@link ComplexObject} into a new attribute using the "combine"-method,
	 * if all source attributes are present.
	 * 
	 * @param complexObject
	 *            The {@link ComplexObject} to transform.
	 * @return The specified object, with the combined attribute added if all source attributes were present.
	 * @see be.dradenia.telin.operator.Transformator#transform(java.lang.Object)
	 */
	@Override
	public ComplexObject transform(ComplexObject complexObject)
	{
		// Values are gathered in the object's key iteration order, not the order of
		// sourceAttributes, so combine sees them in whatever order keySet gives.
		List<U> listOfValues = new ArrayList<U>();
		Iterator<String> attributeIterator = complexObject.keySet().iterator();
		while (attributeIterator.hasNext())
		{
			String attributeName = attributeIterator.next();

			if (sourceAttributes.contains(attributeName))
			{
				U value = (U) complexObject.get(attributeName);
				listOfValues.add(value);
			}
		}
		// The new attribute is added only when every source attribute key was found. A key present
		// with a null value still counts and puts null in the list.
		if (listOfValues.size() == sourceAttributes.size())
		{
			complexObject.put(newAttribute, combine(listOfValues));
		}

		return complexObject;
	}

	public String getNewAttribute()
	{
		return newAttribute;
	}

	public void setNewAttribute(String newAttribute)
	{
		this.newAttribute = newAttribute;
	}

	public Set<String> getSourceAttributes()
	{
		return sourceAttributes;
	}

	public void setSourceAttributes(Set<String> sourceAttributes)
	{
		this.sourceAttributes = sourceAttributes;
	}

	/**
	 * Method that should combine the different values and return the resulting value
	 * @param values
	 *            The values of the source attributes.
	 * @return The combined value.
	 */
	public abstract U combine(List<U> values);
}
