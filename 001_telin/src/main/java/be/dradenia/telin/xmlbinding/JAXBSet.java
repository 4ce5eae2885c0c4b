package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces a Java HashSet in such a way that it may be used as a class member of an object that must be JAXB-ified.
 * 
 * @param <T> the type of the objects of which the set consists 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBSet<T> {
	
	/**
	 * Access type here is FIELD, unlike the other wrappers, so any further non-transient field
	 * added to this class is bound as well.
	 */
	@XmlElement(name = "Element")
	private ArrayList<T> adaptedSet;

	public ArrayList<T> getAdaptedSet() { return adaptedSet; }
	public void setAdaptedSet(ArrayList<T> adaptedSet) { this.adaptedSet = adaptedSet; }

    /**
     * Copies into a fresh list in the set's iteration order; an empty set gives an empty list.
     */
    public void setAdaptedSet(HashSet<T> regularSet) {
    	adaptedSet = new ArrayList<T>();
    	adaptedSet.addAll(regularSet);
    }
}
