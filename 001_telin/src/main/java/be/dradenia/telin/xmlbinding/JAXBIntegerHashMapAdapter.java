package be.dradenia.telin.xmlbinding;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for Java Maps that are indexed by Integers: the keys are written as the String
 * attributes of a JAXBSimpleMap and read back as Integers.
 * 
 * @param <T> the type of the objects that are used as values in the JAXB-ified Map
 */
public class JAXBIntegerHashMapAdapter<T> extends XmlAdapter<JAXBSimpleMap<T>, Map<Integer, T>> {

	/**
	 * This method converts a Java HashMap with Integer keys to a JAXBSimpleMap sorted by key.
	 * 
	 * @param m the map to be converted
	 */
	@Override
	public JAXBSimpleMap<T> marshal(Map<Integer, T> m) throws Exception {
		JAXBSimpleMap<T> jaxbMap = new JAXBSimpleMap<T>();
		for (Map.Entry<Integer, T> entry : m.entrySet()) {
			JAXBSimpleMapEntry<T> jaxbMapEntry = new JAXBSimpleMapEntry<T>();
			jaxbMapEntry.setKey(String.valueOf(entry.getKey()));
			jaxbMapEntry.setValue(entry.getValue());
			jaxbMap.getAttributes().add(jaxbMapEntry);
		}
		jaxbMap.sort();
		return jaxbMap;
	}

	/**
	 * This method converts a JAXBSimpleMap to a Java HashMap indexed with Integers.
	 * 
	 * @param jaxbMap the map to be converted
	 */
	@Override
	public Map<Integer, T> unmarshal(JAXBSimpleMap<T> jaxbMap) throws Exception {
		HashMap<Integer, T> m = new HashMap<Integer, T>();
		for (JAXBSimpleMapEntry<T> jaxbMapEntry : jaxbMap.getAttributes()) {
			m.put(Integer.valueOf(jaxbMapEntry.getKey()), jaxbMapEntry.getValue());
		}
		return m;
	}
}
