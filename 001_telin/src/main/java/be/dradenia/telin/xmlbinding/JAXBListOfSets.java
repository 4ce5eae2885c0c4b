package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces an ArrayList of Java HashSet's in such a way that it may be used as a class member of an object that must be JAXB-ified.
 * 
 * @param <T> the type of the objects of which the sets consist 
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBListOfSets<T> {
	
    /**
     * One Set element per group, each holding that set's elements. Access type is NONE, so only
     * this field is bound.
     */
    @XmlElement(name = "Set")
    private ArrayList<JAXBSet<T>> groups = new ArrayList<JAXBSet<T>>();
    
	public ArrayList<JAXBSet<T>> getGroups() { return groups; }
	public void setGroups(ArrayList<JAXBSet<T>> groups) { this.groups = groups; }
}
