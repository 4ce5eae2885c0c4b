/*
 * Chains transformators of one type in list order and feeds each output into the next, so [f, g]
 * applied to x returns g(f(x)). The list is bound as repeated Transformator elements.
 * ComplexObjectCleaner holds one chain per attribute name and walks getTransformators itself
 * rather than calling transform.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="TransformatorComposition")
@XmlRootElement(name = "TransformatorComposition")
public class TransformatorComposition<T> {
    @XmlElement(name="Transformator")
    private ArrayList<Transformator<T,T>> transformators = new ArrayList<Transformator<T,T>>();

    public ArrayList<Transformator<T, T>> getTransformators() {
        return transformators;
    }

    public void setTransformators(ArrayList<Transformator<T, T>> transformators) {
        this.transformators = transformators;
    }
    
    public T transform(T t){
        // A null list, which is only possible through the setter, or an empty one makes transform
        // return its input unchanged.
        if(transformators != null){
            for(Transformator<T,T> transformator : transformators){
                t = transformator.transform(t);
            }
            return t;
        }
        else{
            return t;
        }
    }
}
