/*
 * String constants naming character encodings in Java's naming, to pass wherever an encoding name
 * is expected, such as the UTF8 value loaders use to open their target connection.
 */
package be.dradenia.telin.database.data;

/**
 * Containing the standard encoding values used by the program.
 *
 */
public class Encoding {
    public static final String ASCII = "ASCII"; 
    public static final String ANSI ="Cp1252";
    public static final String ISO88591 = "ISO8859_1"; 
    public static final String UnicodeBig ="UnicodeBig";
    public static final String UnicodeBigUnmarked ="UnicodeBigUnmarked"; 
    public static final String UnicodeLittle = "UnicodeLittle"; 
    public static final String UnicodeLittleUnmarked ="UnicodeLittleUnmarked"; 
    public static final String UTF8 = "UTF8"; 
    public static final String UTF16 = "UTF-16";  
}
