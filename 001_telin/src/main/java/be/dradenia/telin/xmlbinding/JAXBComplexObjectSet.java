package be.dradenia.telin.xmlbinding;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces a Java HashSet of ComplexObjects in such a way that it may be used as a class member of an object that must be JAXB-ified.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBComplexObjectSet {
	
	/**
	 * Null until a setter runs. Only this annotated field is bound.
	 */
	@XmlElement(name = "Element")
	private ArrayList<ComplexObject> adaptedSet;

	public ArrayList<ComplexObject> getAdaptedSet() { return adaptedSet; }
	public void setAdaptedSet(ArrayList<ComplexObject> adaptedSet) { this.adaptedSet = adaptedSet; }
	
    /**
     * Copies into a fresh list whose order follows the set's iteration order. Later changes to the
     * given set are not seen.
     */
    public void setAdaptedSet(HashSet<ComplexObject> regularSet) {
    	adaptedSet = new ArrayList<ComplexObject>();
    	adaptedSet.addAll(regularSet);
    }
}
