/*
 * Merges the attributes produced by a subclass's split of one chosen attribute back into the same
 * object, overwriting keys of equal name; the source attribute stays unless split returns a key
 * with its name.
 */
package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.Iterator;

public abstract class AttributeSplitter<T> extends ComplexObjectTransformator
{
	protected String attributeToSplit;

	@Override
	public ComplexObject transform(ComplexObject object)
	{
		// Objects without that attribute, or holding null under it, come back unchanged, and split
		// is then never called.
		if (attributeToSplit != null && object.get(attributeToSplit) != null)
		{
			ComplexObject splitted = split((T) object.get(attributeToSplit));

			Iterator<String> attributeIterator = splitted.keySet().iterator();
			while (attributeIterator.hasNext())
			{
				String attribute = attributeIterator.next();
				object.put(attribute, splitted.get(attribute));
			}
			return object;
		}
		return object;
	}

	public abstract ComplexObject split(T value);
}
