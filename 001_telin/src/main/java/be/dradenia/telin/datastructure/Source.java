/*
 * Wraps a list of ComplexObject records for JAXB, and each record is written as its own
 * ComplexObject element; the getter and the setter both share the live list rather than a copy.
 */
package be.dradenia.telin.datastructure;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Source")
@XmlRootElement(name = "Source")
public class Source {

	@XmlElement(name = "ComplexObject")
	private ArrayList<ComplexObject> listOfObjects;

	public Source() {
		super();
		listOfObjects = new ArrayList<ComplexObject>();
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show up here, and a
	 * null list leaves the field null.
	 */
	public Source(ArrayList<ComplexObject> listOfObjects) {
		super();
		this.listOfObjects = listOfObjects;
	}

	/**
	 * @return the listOfObjects
	 */
	public ArrayList<ComplexObject> getListOfObjects() {
		return listOfObjects;
	}

	/**
	 * @param listOfObjects
	 *            the listOfObjects to set
	 */
	public void setListOfObjects(ArrayList<ComplexObject> listOfObjects) {
		this.listOfObjects = listOfObjects;
	}

}
