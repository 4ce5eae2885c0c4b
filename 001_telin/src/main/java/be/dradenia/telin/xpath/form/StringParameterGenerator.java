/*
 * Produces the 26 wildcard patterns from "a*" to "z*" by stepping a character code from 97 ('a')
 * to 122 ('z'). The case is applied in next(), so changing the uppercase flag partway through
 * affects only later values. reset() goes back to 'a'.
 */
package be.dradenia.telin.xpath.form;

import be.dradenia.telin.database.schema.Signature;

import java.util.HashMap;

/**
 * Creates a stream of strings starting with a character like 'a*'
 */
public class StringParameterGenerator extends AbstractParameterGenerator<String> {
        
    private int pointer = 97;
    private boolean uppercase;

    public StringParameterGenerator() {
        uppercase = false;
    }

    public StringParameterGenerator(boolean uppercase) {
        this.uppercase = uppercase;
    }
    
    public String next() {
        // The pointer is cast to a char and the '*' is appended, so code 97 gives "a*".
        String output = new String(""+(char)pointer+"*");
        // Calling next() after 'z' is not blocked, and it yields the characters that follow 'z'.
        pointer++;
        return ((uppercase)?output.toUpperCase():output.toLowerCase());
    }

    public boolean hasNext() {
        return pointer<=122;
    }

    public void reset() {
        pointer = 97;
    }

    public Signature getSignature() {
        Signature signature = new Signature();
        String attributeName = "StringParameter";
        signature.put(attributeName, new HashMap<String,Object>());
        signature.get(attributeName).put("datatype", "String");
        return signature;
    }

    public boolean isUppercase() {
        return uppercase;
    }

    public void setUppercase(boolean uppercase) {
        this.uppercase = uppercase;
    }

}
