/*
 * Replaces a value with null when it equals one of the listed removable values, and otherwise
 * returns it unchanged. With removable values N/A and -, the input N/A gives null while abc gives
 * abc. With FIELD access the list is bound as repeated RemovableValue elements.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="NullInserter")
@XmlRootElement(name="NullInserter")
public class NullInserter<T> extends Transformator<T, T>{

    @XmlElement(name="RemovableValue")
    private ArrayList<T> removableValues = new ArrayList<T>();
    
    @Override
    public T transform(T t) {
        // The list is searched with equals. A null input yields null in both branches.
        if(removableValues.contains(t))
            return null;
        else
            return t;
    }

    public ArrayList<T> getRemovableValues() {
        return removableValues;
    }

    public void setRemovableValues(ArrayList<T> removableValues) {
        this.removableValues = removableValues;
    }
    
    public void addRemovableValue(T removableValue){
        this.removableValues.add(removableValue);
    }
}
