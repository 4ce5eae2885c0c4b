/*
 * Cleans a list of ComplexObject records in place. Each record first passes through the ordered
 * object-level transformators, and then each attribute value runs through the chain registered
 * under that attribute's name. Before the pass, prepareToClean moves the chains registered for any
 * AttributeRenamer's old names onto the new names, because the renamers run first and the
 * attributes no longer carry their old names when the chains are looked up. That re-keying changes
 * attributeTransformators itself and stays in place after clean returns.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.Transformator;
import be.dradenia.telin.operator.transformator.object.AttributeRenamer;
import be.dradenia.telin.operator.transformator.object.ComplexObjectTransformator;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="ComplexObjectCleaner")
@XmlRootElement(name="ComplexObjectCleaner")
public class ComplexObjectCleaner {
    
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name="AttributeTransformators")
    protected HashMap<String, TransformatorComposition> attributeTransformators;
    @XmlElement(name="ObjectTransformator")
    protected ArrayList<ComplexObjectTransformator> objectTransformators = new ArrayList<ComplexObjectTransformator>();

    public ComplexObjectCleaner(){
        attributeTransformators = new HashMap<String, TransformatorComposition>();
    }
    
    /**
     * Each slot is overwritten with whatever clean returns, so a transformator may hand back a new
     * instance. The same list object is then returned.
     */
    public ArrayList<ComplexObject> clean(ArrayList<ComplexObject> listOfObjects){
        // This has to run before any record is processed, so that the chain lookups by attribute
        // name see the renamed keys.
        prepareToClean();
        for(int i = 0; i < listOfObjects.size(); i++){
            ComplexObject object = listOfObjects.get(i);
            object = clean(object);
            listOfObjects.set(i,object);
        }
        return listOfObjects;
    }
    
    private ComplexObject clean(ComplexObject object){
        if(objectTransformators != null && !objectTransformators.isEmpty()){
            object = doTransformations(object);
        }
        // Attribute chains run after the object transformators, so they see the final attribute
        // names and values.
        for(String attributeName : object.keySet()){
            Object value = object.get(attributeName);
            object.put(attributeName, doPreprocessing(attributeName, value));
        }
        return object;
    }
    
    private void prepareToClean(){
        for(int i = 0; i < objectTransformators.size(); i++){
            ComplexObjectTransformator transformator = objectTransformators.get(i); 
            if(transformator instanceof AttributeRenamer){
                AttributeRenamer renamer = (AttributeRenamer)transformator;
                HashMap<String,String> nameMapping = renamer.getNameMapping();
                // For a mapping nm to name, a chain under nm is moved to name. Names without a
                // chain are skipped, and an existing chain under the new name is replaced.
                for(String oldName:nameMapping.keySet()){
                    if(!attributeTransformators.containsKey(oldName)){
                        continue;
                    }
                    String newName = nameMapping.get(oldName);
                    attributeTransformators.put(newName, attributeTransformators.get(oldName));
                    attributeTransformators.remove(oldName);
                }
            }
        }
    }
    
    

    protected Object doPreprocessing(String attributeName, Object value){
        // Null values and attributes without a chain come back unchanged, so the chain's
        // transformators never receive null from here.
        if(value != null && attributeTransformators.containsKey(attributeName)){
            ArrayList<Transformator> preprocessors = attributeTransformators.get(attributeName).getTransformators();
            if(preprocessors != null){
                // The chain is applied in list order, and each transformator receives the previous
                // one's output.
                for(int i = 0; i < preprocessors.size(); i++){
                    Transformator preprocessor = preprocessors.get(i);
                    value = preprocessor.transform(value);
                }
            }
        }
        return value;
    }

    protected ComplexObject doTransformations(ComplexObject object){
        for(int i = 0; i < objectTransformators.size(); i++){
            ComplexObjectTransformator transformator = objectTransformators.get(i);
            // The order matters because each transformator receives the previous one's output, for
            // example a renamer placed before a step that reads the new names.
            object = transformator.transform(object);
        }
        return object;
    }
    
    public HashMap<String, TransformatorComposition> getAttributeTransformators() {
        return attributeTransformators;
    }

    public void setAttributeTransformators(HashMap<String, TransformatorComposition> attributeTransformators) {
        this.attributeTransformators = attributeTransformators;
    }
    

    public ArrayList<ComplexObjectTransformator> getObjectTransformators() {
        return objectTransformators;
    }

    public void setObjectTransformators(ArrayList<ComplexObjectTransformator> objectTransformators) {
        this.objectTransformators = objectTransformators;
    }
    
        /* Util methods */
    
    public void addAttributeTransformator(String attribute, Transformator transformator) {
        // The composition is created on the first add for an attribute, and later adds append to
        // it.
        if(!attributeTransformators.containsKey(attribute)){
            attributeTransformators.put(attribute, new TransformatorComposition());
        }
        attributeTransformators.get(attribute).getTransformators().add(transformator);
    }
    
    public void addTransformator(ComplexObjectTransformator transformator){
        this.objectTransformators.add(transformator);
    }
}
