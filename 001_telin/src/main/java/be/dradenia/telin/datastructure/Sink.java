/*
 * Holds clusters, each a set of elements, in a list that JAXB binds under the ListOfClusters
 * element through JAXBListOfComplexObjectSetsAdapter; with access type NONE, that field is the
 * only part written or read.
 */
package be.dradenia.telin.datastructure;

import be.dradenia.telin.xmlbinding.JAXBListOfComplexObjectSetsAdapter;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The type parameter is named ComplexObject, so inside this class that name means the parameter,
 * not the ComplexObject class of this package.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "Sink")
@XmlRootElement(name = "Sink")
public class Sink<ComplexObject> {
	@XmlElement(name = "ListOfClusters")
	@XmlJavaTypeAdapter(value = JAXBListOfComplexObjectSetsAdapter.class)
	private ArrayList<HashSet<ComplexObject>> listOfClusters;

	public Sink() {
		listOfClusters = new ArrayList<HashSet<ComplexObject>>();
	}

	/**
	 * @return the listOfClusters
	 */
	public ArrayList<HashSet<ComplexObject>> getListOfClusters() {
		return listOfClusters;
	}

	/**
	 * @param listOfClusters
	 *            the listOfClusters to set
	 */
	public void setListOfClusters(
			ArrayList<HashSet<ComplexObject>> listOfClusters) {
		this.listOfClusters = listOfClusters;
	}

	/**
	 * Adds a cluster
	 */
	public void add(HashSet<ComplexObject> cluster) {
		listOfClusters.add(cluster);
	}

}
