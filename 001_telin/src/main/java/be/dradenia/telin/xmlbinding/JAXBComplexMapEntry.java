package be.dradenia.telin.xmlbinding;

import be.dradenia.telin.datastructure.ComplexObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One entry of a JAXBComplexMap: both the ComplexObject key and the value are written as elements.
 * 
 * @param <T> the type of the value
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBComplexMapEntry<T> {

	@XmlElement(name = "Key")
	private ComplexObject key;

	@XmlElement(name = "Value")
	private T value;

	public JAXBComplexMapEntry() {
	}

	public ComplexObject getKey() { return key; }
	public void setKey(ComplexObject key) { this.key = key; }

	public T getValue() { return value; }
	public void setValue(T value) { this.value = value; }
}
