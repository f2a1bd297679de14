package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field written as an attribute of the enclosing element; name empty means the field name.
 * boolNumber writes booleans as 1/0, datePattern formats and parses dates, chars documents the
 * maximum length the peer accepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attribute {
    String name() default "";

    boolean required() default false;

    int chars() default -1;

    String datePattern() default "yyyy-MM-dd'T'HH:mm:ss";

    boolean boolNumber() default false;
}
