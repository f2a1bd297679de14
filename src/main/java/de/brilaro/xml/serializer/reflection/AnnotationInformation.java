package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;

/**
 * One annotated field. type: 0 element, 1 attribute, 2 element list, 4 text, 5 CDATA, 6 mashed
 * element list.
 */
public abstract class AnnotationInformation {
    public final Field field;
    public final int type;
    /**
     * write order, -1 when not given
     */
    public final int order;

    protected AnnotationInformation(Field field, int type, int order) {
        this.field = field;
        this.type = type;
        this.order = order;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + field.getDeclaringClass().getName() + "." + field.getName() + "}";
    }
}
