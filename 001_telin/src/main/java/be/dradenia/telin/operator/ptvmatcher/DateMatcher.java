/*
 * Matches two Calendar values as the same calendar day: TRUE only when year, month and day of
 * month all agree, each read from its own Calendar's fields, with the time of day ignored; a null
 * on either side goes to the missing-data rule of PtvMatcher.
 */
package be.dradenia.telin.operator.ptvmatcher;

import be.dradenia.telin.datastructure.Ptv;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="DateMatcher")
@XmlType(name="DateMatcher")
public class DateMatcher extends PtvMatcher<Calendar> {

    @Override
    public Ptv compare(final Calendar o1, final Calendar o2) {
        if (o1 == null || o2 == null) {
            return super.handleMissingData(o1, o2);
        } else {
            
        
        //first see if the year is equivalent
            if (o1.get(Calendar.YEAR) != o2.get(Calendar.YEAR))
                return Ptv.FALSE;

        //if years are equivalent, proceed further with month
            if (o1.get(Calendar.MONTH) != o2.get(Calendar.MONTH))
                return Ptv.FALSE;

        //if months are equivalent, proceed further with day
            if (o1.get(Calendar.DAY_OF_MONTH) != o2.get(Calendar.DAY_OF_MONTH))
                return Ptv.FALSE;
        
            return Ptv.TRUE;
        	}
    }
    
    @Override
    public double getCost() {
        // Fixed cost used by ComplexObjectMatcher when ordering attributes; setCost has no effect
        // here.
        return new Double(1.3);
    }
}
