package be.dradenia.telin.xmlbinding;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for Java Map that are indexed by Strings.
 * 
 * @param <S> the type of the objects that are used as indices in the JAXB-ified Map
 * @param <T> the type of the objects that are used as values in the JAXB-ified Map 
 */
public class JAXBSimpleHashMapAdapter<S, T> extends XmlAdapter<JAXBSimpleMap<T>, Map<S, T>> {
	
	/**
	 * This method converts a Java HashMap with String keys to a JAXBSimpleMap sorted by key.
	 * 
	 * @param m the map to be converted
	 */
	@Override
	public JAXBSimpleMap<T> marshal(Map<S, T> m) throws Exception {
		JAXBSimpleMap<T> jaxbMap = new JAXBSimpleMap<T>();
		for (Map.Entry<S, T> entry : m.entrySet()) {
			JAXBSimpleMapEntry<T> jaxbMapEntry = new JAXBSimpleMapEntry<T>();
			// Keys must be Strings at runtime whatever S is declared as; any other key throws
			// ClassCastException here.
			jaxbMapEntry.setKey((String)entry.getKey());
			jaxbMapEntry.setValue(entry.getValue());
			jaxbMap.getAttributes().add(jaxbMapEntry);
		}
		// Sorting makes the written order independent of hash order. For example, keys "b" and "a"
		// are written as a, then b.
		jaxbMap.sort();
		return jaxbMap;
	}

	/**
	 * This method converts a JAXBSimpleMap to a Java HashMap that allows for indexation with Strings.
	 * 
	 * @param jaxbMap the map to be converted
	 */
	@Override
	public Map<S, T> unmarshal(JAXBSimpleMap<T> jaxbMap) throws Exception {
		HashMap<S, T> m = new HashMap<S, T>();
		for (JAXBSimpleMapEntry<T> jaxbMapEntry : jaxbMap.getAttributes()) {
			// Unchecked cast; the key object stays a String whatever S is.
			m.put((S)jaxbMapEntry.getKey(), jaxbMapEntry.getValue());
		}
		return m;
	}
}
