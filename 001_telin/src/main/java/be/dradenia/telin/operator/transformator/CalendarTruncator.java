/*
 * Truncates a Calendar in place by setting the chosen field and every finer field in fieldOrder to
 * its actual minimum. With the default HOUR_OF_DAY the index is 3, so HOUR_OF_DAY, MINUTE, SECOND
 * and MILLISECOND become 0, and 14:35:12.250 turns into 00:00:00.000 of the same day. The
 * constructor and setter keep the cached index in step with the field.
 */
package be.dradenia.telin.operator.transformator;

import be.dradenia.telin.operator.Transformator;

import java.util.Calendar;

public class CalendarTruncator extends Transformator<Calendar,Calendar>{

    // Fields from largest to smallest; transform sets the truncation field and every smaller one to its minimum
    private final int[] fieldOrder = {Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,
        Calendar.MINUTE,Calendar.SECOND,Calendar.MILLISECOND};
    
    private int truncationField;
    /**
     * Holds -1 when the field is not listed in fieldOrder, for example DAY_OF_WEEK; transform then
     * leaves the calendar unchanged.
     */
    private int truncationFieldIndex;
    
    public CalendarTruncator(){
        this(Calendar.HOUR_OF_DAY);
    }
    
    public CalendarTruncator(int truncationField){
        this.truncationField = truncationField;
        // The index has to be recalculated whenever truncationField changes, or transform would
        // truncate at the old position.
        calculateIndex();
    }
    
    @Override
    public Calendar transform(Calendar cal) {
        if(truncationFieldIndex != -1){
            for (int i = truncationFieldIndex; i < fieldOrder.length; i++) {
                // The minimum depends on the field, so DAY_OF_MONTH is reset to 1 rather than 0.
                cal.set(fieldOrder[i], cal.getActualMinimum(fieldOrder[i]));
            }
        }
        return cal;
    }

    public int getTruncationField() {
        return truncationField;
    }

    public void setTruncationField(int truncationField) {
        this.truncationField = truncationField;
        calculateIndex();
    }
    
    private void calculateIndex(){
        truncationFieldIndex = -1;
        for(int i = 0; i < fieldOrder.length; i++){
            int field = fieldOrder[i];
            if(field == truncationField){
                truncationFieldIndex = i;
                break;
            }
        }
    } 
}
