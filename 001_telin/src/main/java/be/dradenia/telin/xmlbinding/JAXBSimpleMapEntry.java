package be.dradenia.telin.xmlbinding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One entry of a JAXBSimpleMap: the String key is written as an attribute, the value as an element.
 * 
 * @param <T> the type of the value
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBSimpleMapEntry<T> {

	@XmlAttribute(name = "key")
	private String key;

	@XmlElement(name = "Value")
	private T value;

	public JAXBSimpleMapEntry() {
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public T getValue() { return value; }
	public void setValue(T value) { this.value = value; }
}
