package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class replaces ArrayList of Java HashSets of ComplexObjects in such a way that it may be used as a class member of an object that must be JAXB-ified.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBListOfComplexObjectSet {
	
    /**
     * One Set element per group. Access type is NONE, so fields added here are bound only if
     * annotated.
     */
    @XmlElement(name = "Set")
    private ArrayList<JAXBComplexObjectSet> groups = new ArrayList<JAXBComplexObjectSet>();
    
	public ArrayList<JAXBComplexObjectSet> getGroups() { return groups; }
	public void setGroups(ArrayList<JAXBComplexObjectSet> groups) { this.groups = groups; }
}
