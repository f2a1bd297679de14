package std;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public final class Reflection {
    private Reflection() {
    }

    /**
     * @return the annotation of the field, or null
     */
    public static <A extends Annotation> A getAnnotation(Field field, Class<A> type) {
        return field.getAnnotation(type);
    }

    /**
     * @return the annotation of the class or of its nearest superclass carrying it, or null
     */
    public static <A extends Annotation> A getAnnotation(Class<?> cls, Class<A> type) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            A a = c.getAnnotation(type);
            if (a != null) {
                return a;
            }
        }
        return null;
    }
}
