package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.datastructure.ComplexObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * AttributeAdder can be used to add an attribute to a {@link be.dradenia.telin.datastructure.ComplexObject}.
 * </p>
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "AttributeAdder")
@XmlRootElement(name = "AttributeAdder")
public class AttributeAdder<T> extends ComplexObjectTransformator
{
	/**
	 * Access type NONE binds only the annotated fields: the generator as a "ValueGenerator" child
	 * element, the name as an XML attribute.
	 */
	@XmlElement(name = "ValueGenerator")
	private ValueGenerator<T> generator;
	@XmlAttribute
	private String name;

	/**
	 * Instantiates a new AttributeAdder.
	 */
	public AttributeAdder()
	{
		// The default generator holds null, so every object gets null under "added_attribute"
		// unless another generator is set.
		this("added_attribute", new FixedValueGenerator<T>());
	}

	/**
	 * Instantiates a new AttributeAdder with the specified attribute name and value generator.
	 * 
	 * @param name
	 *            The name to give to the attribute.
	 * @param generator
	 *            The generator providing the values to give the attribute.
	 */
	public AttributeAdder(String name, ValueGenerator<T> generator)
	{
		this.name = name;
		this.generator = generator;
	}

	/**
	 * @return The ValueGenerator for this instance.
	 */
	public ValueGenerator<T> getGenerator()
	{
		return generator;
	}

	/**
	 * @param generator
	 * 		The value generator to set.
	 */
	public void setGenerator(ValueGenerator<T> generator)
	{
		this.generator = generator;
	}

	/**
	 * Adds the attribute with the next generated value to the specified object.
	 * 
	 * @param t
	 *            The object to add the attribute to.
	 * @return The object with added attribute.
	 
	 * @see be.dradenia.telin.operator.Transformator#transform(java.lang.Object)
	 */
	@Override
	public ComplexObject transform(ComplexObject t)
	{
		// nextValue advances the generator once per transformed object, so each object takes the
		// following value. The object is changed in place and returned.
		t.put(this.name, generator.nextValue());
		return t;
	}
}
