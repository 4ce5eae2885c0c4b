/*
 * Matches any two values with equals, giving only TRUE or FALSE and never a partial belief; a null
 * on either side goes to the missing-data rule, and getCost returns a fixed 1.0 that setCost
 * cannot change.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="DefaultMatcher")
@XmlType(name="DefaultMatcher")
public class DefaultMatcher<T> extends PtvMatcher<T> {

    @Override
    public  Ptv compare(T o1, T o2) {
        if (o1 == null || o2 == null) {
            return super.handleMissingData(o1, o2);
        } else {
            if (o1.equals(o2)) 
                return Ptv.TRUE;
            
            return Ptv.FALSE;
        }
    }
    
    @Override
    public double getCost() {
        return new Double(1.0);
    }
}
