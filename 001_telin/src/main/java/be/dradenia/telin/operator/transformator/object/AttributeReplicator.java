package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * AttributeReplicator replicates an attribute and add it with a suffix "_REPLICA".
 * </p>
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "AttributeReplicator")
@XmlRootElement(name = "AttributeReplicator")
public class AttributeReplicator extends ComplexObjectTransformator
{
	/**
	 * Names the attribute to copy; it is bound as an XML attribute.
	 */
	@XmlAttribute
	private String replicateAttribute;
	public static final String replicateSuffix = "_REPLICA";

	public AttributeReplicator()
	{
	}

	public AttributeReplicator(String replicateAttribute)
	{
		this.replicateAttribute = replicateAttribute;
	}

	/**
	 * (Re)produces an attribute with _REPLICA post-fix.
	 * 
	 * @param object
	 *            The object from which an attribute must be duplicated.
	 * @return The object where the attribute was replicated.
	 *
	 * @see be.dradenia.telin.operator.Transformator#transform(java.lang.Object)
	 */
	@Override
	public ComplexObject transform(ComplexObject object)
	{
		// Without a configured attribute, or when the object lacks that key, the object passes
		// through unchanged. A key holding null is still copied.
		if (replicateAttribute != null && object.containsKey(replicateAttribute))
		{
			// For example, "price" gives "price_REPLICA". The copy refers to the same value object
			// as the source.
			String replicaName = replicateAttribute.concat(replicateSuffix);
			object.put(replicaName, object.get(replicateAttribute));
		}
		return object;
	}

	public String getReplicateAttribute()
	{
		return replicateAttribute;
	}

	public void setReplicateAttribute( String replicateAttribute )
	{
		this.replicateAttribute = replicateAttribute;
	}

}
