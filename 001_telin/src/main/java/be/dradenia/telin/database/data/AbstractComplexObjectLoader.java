package be.dradenia.telin.database.data;

import be.dradenia.telin.datastructure.ComplexObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Abstract parent-class of classes which load complex objects into a target.
 * Nothing of it is bound to XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractComplexObjectLoader {

    /**
     * Loads one object into the target.
     * @param object The object to load.
     * @return The key of the loaded object in the target, or null if there is none.
     * @throws Exception
     */
    public abstract Comparable load(ComplexObject object) throws Exception;
}
