package be.dradenia.telin.xmlbinding;

import be.dradenia.telin.datastructure.ComplexObject;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for Java Map that are indexed by instances of ComplexObject.
 * 
 * @param <T> the type of the objects that are used as values in the JAXB-ified Map 
 */
public class JAXBComplexHashMapAdapter<T> extends XmlAdapter<JAXBComplexMap<T>, Map<ComplexObject, T>> {
	
	/**
	 * This method converts a Java HashMap with ComplexObject keys to a JAXBComplexMap.
	 * 
	 * @param m the map to be converted
	 */
	@Override
	public JAXBComplexMap<T> marshal(Map<ComplexObject, T> m) throws Exception {
		JAXBComplexMap<T> jaxbMap = new JAXBComplexMap<T>();
		// Entries are written in the map's iteration order; unlike the simple adapter, nothing is
		// sorted.
		for (Map.Entry<ComplexObject, T> entry : m.entrySet()) {
			JAXBComplexMapEntry<T> jaxbMapEntry = new JAXBComplexMapEntry<T>();
			jaxbMapEntry.setKey(entry.getKey());
			jaxbMapEntry.setValue(entry.getValue());
			jaxbMap.getAttributes().add(jaxbMapEntry);
		}
		return jaxbMap;
	}

	/**
	 * This method converts a JAXBComplexMap to a Java HashMap that allows for indexation with ComplexObjects.
	 * 
	 * @param jaxbMap the map to be converted
	 */
	@Override
	public Map<ComplexObject, T> unmarshal(JAXBComplexMap<T> jaxbMap) throws Exception {
		// Lookups in the result use ComplexObject's equals and hashCode. If two entries carry
		// equal keys, the later one in the XML wins.
		HashMap<ComplexObject, T> m = new HashMap<ComplexObject, T>();
		for (JAXBComplexMapEntry<T> jaxbMapEntry : jaxbMap.getAttributes()) {
			m.put(jaxbMapEntry.getKey(), jaxbMapEntry.getValue());
		}
		return m;
	}
}
