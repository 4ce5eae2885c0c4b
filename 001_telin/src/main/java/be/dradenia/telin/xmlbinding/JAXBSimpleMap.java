package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces a Java HashMap in such a way that it may be used as a class member of an object that must be JAXB-ified.
 * Allows String keys!
 * 
 * Example:
 * <blockquote><pre>
 * import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
 *
 * public class SomeClass
 * {
 *    <b>@XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
 *    private Map&lt;String, T&gt; simpleMap;</b>
 *    
 *    ...
 *    
 * }
 * </pre></blockquote>
 * 
 * @param <T> the type of the objects that are used as values (see the <code>&lt;T&gt;</code> in the example above). 
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBSimpleMap<T> {
	
	/**
	 * One Mapping element per entry. The getter returns the live list that the adapter fills and
	 * sort reorders.
	 */
	@XmlElement(name = "Mapping")
	private List<JAXBSimpleMapEntry<T>> attributes = new ArrayList<JAXBSimpleMapEntry<T>>();
	
	public List<JAXBSimpleMapEntry<T>> getAttributes() { return attributes; }
	public void setAttributes(List<JAXBSimpleMapEntry<T>> entry) { attributes = entry; }
	
	/**
	 * Sorts the JAXBSimpleMap according to the keys' natural ordering (see <code>java.lang.Comparable</code>).
	 */
	public void sort() {
		// Sorts in place and stably, so entries with equal keys keep their relative order.
		Collections.sort(attributes, new Comparator<JAXBSimpleMapEntry>() {
			@Override
			public int compare(JAXBSimpleMapEntry o1, JAXBSimpleMapEntry o2) {
				// A null key on either side makes this throw NullPointerException and aborts the
				// sort.
				return o1.getKey().compareTo(o2.getKey());
			}
		});
	}
	
}
