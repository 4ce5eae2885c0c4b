package be.dradenia.telin.xmlbinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A type annotated with <i>IgnoreOnUpdate</i> is left out of the JAXB index file 
 * written by {@link IndexUpdate}, even if it carries JAXB annotations.  
 * <p>
 * This way, classes can be located in packages that belong to the context without 
 * actually participating in it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreOnUpdate { }
