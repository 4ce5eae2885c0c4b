package be.dradenia.telin.operator.fuser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks this Operator as satisfying the Majority Rule, using a z value if it is parameterized
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MajorityRule {
    /**
     * Used only when the operator is parameterized; defaults to 0.5.
     */
    public double z() default 0.5;
}
