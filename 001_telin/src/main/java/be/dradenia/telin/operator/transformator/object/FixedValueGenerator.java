/*
 * Generator whose every value is the one held in fixedValue, set through the constructor, the
 * setter or the XML attribute; AttributeAdder's default constructor uses one holding null.
 */
package be.dradenia.telin.operator.transformator.object;

import be.dradenia.telin.xmlbinding.IgnoreOnUpdate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@IgnoreOnUpdate
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "FixedValueGenerator")
@XmlRootElement(name = "FixedValueGenerator")
public class FixedValueGenerator<T> extends ValueGenerator<T>
{
	@XmlAttribute
	private T fixedValue;

	public FixedValueGenerator()
	{
		this(null);
	}

	public FixedValueGenerator(T fixedValue)
	{
		this.fixedValue = fixedValue;
	}

	public T getFixedValue()
	{
		return fixedValue;
	}

	/**
	 * @param fixedValue
	 *            The fixed value to set
	 */
	public void setFixedValue(T fixedValue)
	{
		this.fixedValue = fixedValue;
	}

	/**
	 * Nothing advances, so nextValue returns whatever fixedValue holds at that moment, and a
	 * setFixedValue call changes all later values.
	 */
	@Override
	protected void update()
	{
	}

	@Override
	public T get()
	{
		return fixedValue;
	}
}
