package be.dradenia.telin.operator.fuser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks this fuser as preserving the most recent value in a temporal dataset, if
 * and only if all the values are equal
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Preservative {
}
