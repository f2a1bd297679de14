package de.brilaro.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Initial value and allowed range of an Integer property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefineInteger {
    int value();

    int min() default Integer.MIN_VALUE;

    int max() default Integer.MAX_VALUE;
}
