package de.brilaro.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Initial value and allowed range of a Float property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefineFloat {
    float value();

    float min() default -Float.MAX_VALUE;

    float max() default Float.MAX_VALUE;
}
