package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

/**
 * The scanned annotations of one class: its Root annotation and its annotated fields in write
 * order.
 */
public class ReflectedFieldInformation {
    private final Class<?> type;
    private final Annotation classAnnotation;
    private final ArrayList<AnnotationInformation> fields;

    ReflectedFieldInformation(Class<?> type, Annotation classAnnotation, ArrayList<AnnotationInformation> fields) {
        this.type = type;
        this.classAnnotation = classAnnotation;
        this.fields = fields;
    }

    public ArrayList<AnnotationInformation> getFields() {
        return fields;
    }

    /**
     * @return the Root annotation or null
     */
    public Annotation getClassAnnotations() {
        return classAnnotation;
    }

    public Class<?> getType() {
        return type;
    }
}
