package de.brilaro.property;

import java.lang.annotation.Annotation;

/**
 * A property declared by a contract method; gives that method's annotations.
 */
public interface PropertyWithAnnotations<T> extends PropertyRead<T> {
    <A extends Annotation> A getAnnotation(Class<A> annotationClass);
}
