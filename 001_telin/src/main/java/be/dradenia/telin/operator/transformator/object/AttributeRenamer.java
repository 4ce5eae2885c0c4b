package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Renames attributes in a {@link be.dradenia.telin.datastructure.ComplexObject}.
 * </p>
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "AttributeRenamer")
@XmlRootElement(name = "AttributeRenamer")
public class AttributeRenamer extends ComplexObjectTransformator
{
	protected HashMap<String, String> nameMapping = new HashMap<String, String>();

	/**
	 * Rename the attributes in this object so that they become like specified by the name mapping.
	 * 
	 * @param object
	 *            The object to transform.
	 * @return The object where the attributes were renamed.
	 * @see be.dradenia.telin.operator.Transformator#transform(java.lang.Object)
	 */
	@Override
	public ComplexObject transform(ComplexObject object)
	{
		// Renamings run in HashMap order, which is unspecified, so chained mappings such as a to b
		// and b to c give order-dependent results.
		for (String attribute : nameMapping.keySet())
		{
			// Put comes before remove so the value is copied before the old key is dropped.
			if (object.containsKey(attribute))
				object.put(nameMapping.get(attribute), object.get(attribute));
			object.remove(attribute);
		}
		return object;
	}

	/**
	 * Add a renaming.
	 * 
	 * @param attributeName
	 *            The attribute to rename.
	 * @param newName
	 *            The new name to give to the attribute.
	 */
	public void addRenaming(String attributeName, String newName)
	{
		nameMapping.put(attributeName, newName);
	}

	/**
	 * Returns the live map, so changes to it affect later transforms.
	 */
	public HashMap<String, String> getNameMapping()
	{
		return nameMapping;
	}
}
