/*
 * Produces integers from startIndex upward by increment for as long as the pointer is at most
 * endIndex. reset() returns the pointer to startIndex. The no-argument constructor gives 0 to 100
 * in steps of 1, which is 101 values.
 */
package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.schema.Signature;

import java.util.HashMap;

public class IntegerParameterGenerator extends AbstractParameterGenerator<Integer> {
    
    private int startIndex;
    private int endIndex;
    private int increment;
    
    private int pointer;
    
    public IntegerParameterGenerator(int startIndex, int endIndex, int increment) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.increment = increment;
        pointer = this.startIndex;
    }

    public IntegerParameterGenerator() {
        startIndex = 0;
        endIndex = 100;
        increment = 1;
        pointer = startIndex;
    }
    
    /**
     * next() does not check hasNext(), so it keeps returning values past endIndex. For example,
     * (0, 10, 3) gives 0, 3, 6 and 9, after which the pointer is 12 and hasNext() is false.
     */
    public Integer next() {
        Integer output = pointer;
        pointer+=increment;
        return output;
    }

    public boolean hasNext() {
        // With a zero or negative increment the pointer never rises above endIndex, so hasNext()
        // stays true.
        return pointer<=endIndex;
    }

    public void reset() {
        pointer = startIndex;
    }
    
    /**
     * A new signature is built on every call, holding one attribute whose datatype is Integer.
     */
    public Signature getSignature() {
        Signature signature = new Signature();
        String attributeName = "IntegerParameter";
        signature.put(attributeName, new HashMap<String,Object>());
        signature.get(attributeName).put("datatype", "Integer");
        return signature;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * The setters leave the pointer where it is, so a new start takes effect only after reset().
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

}
