package be.dradenia.telin.xmlbinding;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for ArrayListOfComplexObjectSets.
 */
public class JAXBListOfComplexObjectSetsAdapter extends XmlAdapter<JAXBListOfComplexObjectSet, ArrayList<HashSet<ComplexObject>>> {
	
	/**
	 * This method converts an ArrayList of Java HashSets of ComplexObjects to a JAXBListOfComplexObjectSet.
	 * 
	 * @param listOfSets the ArrayListOfSets to be converted
	 */
	@Override
	public JAXBListOfComplexObjectSet marshal(ArrayList<HashSet<ComplexObject>> listOfSets) throws Exception {
		JAXBListOfComplexObjectSet jaxbListOfSets = new JAXBListOfComplexObjectSet();
		ArrayList<JAXBComplexObjectSet> adaptedList = new ArrayList<JAXBComplexObjectSet>();
		for (HashSet<ComplexObject> set : listOfSets) {
			JAXBComplexObjectSet jaxbSet = new JAXBComplexObjectSet();
			// The static type HashSet selects the copying overload, not the ArrayList setter.
			jaxbSet.setAdaptedSet(set);
			adaptedList.add(jaxbSet);
		}
		// The order of the sets in the list survives both directions; only the order inside each
		// set is lost.
		jaxbListOfSets.setGroups(adaptedList);
		return jaxbListOfSets;
	}

	/**
	 * This method converts a JAXBListOfComplexObjectSet to a ArrayListOfComplexObjectSets.
	 * 
	 * @param jaxbListOfSets the list to be converted
	 */
	@Override
	public ArrayList<HashSet<ComplexObject>> unmarshal(JAXBListOfComplexObjectSet jaxbListOfSets) throws Exception {
		ArrayList<HashSet<ComplexObject>> listOfSets = new ArrayList<HashSet<ComplexObject>>();
		for (JAXBComplexObjectSet jaxbSet : jaxbListOfSets.getGroups()) {
			HashSet<ComplexObject> set = new HashSet<ComplexObject>();
			// Rebuilding a HashSet collapses duplicates, so an element written twice in one Set
			// comes back once.
			if (jaxbSet.getAdaptedSet() != null) {
				set.addAll(jaxbSet.getAdaptedSet());
			}
			listOfSets.add(set);
		}
		return listOfSets;
	}
}
