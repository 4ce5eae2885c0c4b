package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces a Java HashMap in such a way that it may be used as a class member of an object that must be JAXB-ified.
 * 
 * Example:
 * <blockquote><pre>
 * import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
 *
 * public class SomeClass
 * {
 *    <b>@XmlJavaTypeAdapter(JAXBComplexHashMapAdapter.class)
 *    private Map&lt;ComplexObject, T&gt; complexMap;</b>
 *    
 *    ...
 *    
 * }
 * </pre></blockquote>
 * 
 * @param <T> the type of the objects that are used as values (see the <code>&lt;T&gt;</code> in the example above). 
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBComplexMap<T> {
	
	/**
	 * With access type NONE only this annotated field is bound, one ComplexMapping element per
	 * entry. The getter hands out the live list, which the adapter appends to directly.
	 */
	@XmlElement(name = "ComplexMapping")
	private List<JAXBComplexMapEntry<T>> attributes = new ArrayList<JAXBComplexMapEntry<T>>();
	
	public List<JAXBComplexMapEntry<T>> getAttributes() { return attributes; }
	public void setAttributes(List<JAXBComplexMapEntry<T>> entry) { attributes = entry; }
}
