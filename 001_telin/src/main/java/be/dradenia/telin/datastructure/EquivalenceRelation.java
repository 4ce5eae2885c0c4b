/*
 * Holds an equivalence relation as a list of classes, each class a set of T, and binds it to XML
 * through JAXB; because the access type is NONE, only the annotated list field is written or read,
 * and it goes through JAXBListOfSetsAdapter.
 */
package be.dradenia.telin.datastructure;

import be.dradenia.telin.xmlbinding.JAXBListOfSetsAdapter;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "EquivalenceRelation")
@XmlRootElement(name = "EquivalenceRelation")
public class EquivalenceRelation<T> {

	@XmlJavaTypeAdapter(JAXBListOfSetsAdapter.class)
	@XmlElement(name = "EquivalenceRelation")
	private ArrayList<HashSet<T>> listOfClasses;

	public EquivalenceRelation() {
		listOfClasses = new ArrayList<HashSet<T>>();
	}

	/**
	 * @return the listOfClasses
	 */
	public ArrayList<HashSet<T>> getListOfClasses() {
		return listOfClasses;
	}

	/**
	 * @param listOfClasses
	 *            the listOfClasses to set
	 */
	public void setListOfClasses(ArrayList<HashSet<T>> listOfClasses) {
		this.listOfClasses = listOfClasses;
	}

	/**
	 * Adds a class to this equivalence relation.
	 */
	public void addClass(HashSet<T> cl) {
		// Appends the set as given, with no check against the classes already held, so overlapping
		// or repeated sets are kept as separate entries.
		listOfClasses.add(cl);
	}

}
