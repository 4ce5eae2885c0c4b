package be.dradenia.telin.xmlbinding;

import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for ArrayListOfSets.
 * 
 * @param <T> the type of the objects of which the sets consist 
 */
public class JAXBListOfSetsAdapter<T> extends XmlAdapter<JAXBListOfSets<T>, ArrayList<HashSet<T>>> {
	
	/**
	 * This method converts an ArrayList of Java HashSets to a JAXBListOfSet.
	 * 
	 * @param listOfSets the ArrayListOfSets to be converted
	 */
	@Override
	public JAXBListOfSets<T> marshal(ArrayList<HashSet<T>> listOfSets) throws Exception {
		JAXBListOfSets<T> jaxbListOfSets = new JAXBListOfSets<T>();
		ArrayList<JAXBSet<T>> adaptedList = new ArrayList<JAXBSet<T>>();
		// The order of the sets is kept, while element order inside each set is whatever that
		// set's iteration yields.
		for (HashSet<T> set : listOfSets) {
			JAXBSet<T> jaxbSet = new JAXBSet<T>();
			jaxbSet.setAdaptedSet(set);
			adaptedList.add(jaxbSet);
		}
		jaxbListOfSets.setGroups(adaptedList);
		return jaxbListOfSets;
	}

	/**
	 * This method converts a JAXBListOfSets to a ArrayListOfSets.
	 * 
	 * @param jaxbListOfSets the list to be converted
	 */
	@Override
	public ArrayList<HashSet<T>> unmarshal(JAXBListOfSets<T> jaxbListOfSets) throws Exception {
		ArrayList<HashSet<T>> listOfSets = new ArrayList<HashSet<T>>();
		for (JAXBSet<T> jaxbSet : jaxbListOfSets.getGroups()) {
			HashSet<T> set = new HashSet<T>();
			// Duplicates within one Set element collapse here, according to T's equals and
			// hashCode.
			if (jaxbSet.getAdaptedSet() != null) {
				set.addAll(jaxbSet.getAdaptedSet());
			}
			listOfSets.add(set);
		}
		return listOfSets;
	}
}
