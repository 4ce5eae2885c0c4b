package be.dradenia.telin.datastructure;

import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A map from attribute names to values, bound to XML through JAXBSimpleHashMapAdapter.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ComplexObject")
@XmlRootElement(name = "ComplexObject")
@XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
public class ComplexObject extends HashMap<String, Object> {
	
	/**
	 * Returns true if this is the projection of the complex object o, which means all attributes of this
	 * object are present in o with the same values.
	 * When one is null, then null has to be present.
	 * Returns false if one of the above conditions is not satisfied or
	 * the other object is null
	 * 
	 * @param o
	 *            the other object (we check if we are a projection)
	 */
	public boolean isProjectionOf(ComplexObject o) {
		if (o == null) return false;
		// Extra keys in o are allowed. Only this object's keys must be present there.
		if (!o.keySet().containsAll(this.keySet())) //We need to contain at least al our attributes
			return false; 
		
		//Check if all values are equal, except when one is null (then we need null) 
		for (String attribute : this.keySet()) {
			// Since containsAll already holds, a null from o here means a stored null, not a
			// missing key.
			if (this.get(attribute) == null && o.get(attribute) == null) {
				continue;
			} else if (this.get(attribute) != null && this.get(attribute).equals(o.get(attribute))) {
				continue;
			} else {
				return false;
			}
		}
		
		return true;
	}
}
