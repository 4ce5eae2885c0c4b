package be.dradenia.telin.xmlbinding;

/**
 * JAXB accepts a package in a context path when it holds an ObjectFactory class or a jaxb.index
 * file.
 */
public class ObjectFactory {

	/**
	 * Instantiates an ObjectFactory.
	 */
	public ObjectFactory() { }

}
