package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reads the serializer annotations of a class (and its superclasses, superclass fields first) into
 * a ReflectedFieldInformation.
 */
public class AnnotationScanProvider {

    /**
     * @return the information of the class, or null if the class is neither a Root nor has any
     * annotated field
     */
    public ReflectedFieldInformation scan(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        ArrayList<AnnotationInformation> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                AnnotationInformation info = scanField(f);
                if (info != null) {
                    f.setAccessible(true);
                    fields.add(info);
                }
            }
        }
        Root root = clazz.getAnnotation(Root.class);
        if (fields.isEmpty() && root == null) {
            return null;
        }
        // stable: equal orders keep their declaration order, unordered fields go last
        Collections.sort(fields, new Comparator<AnnotationInformation>() {
            @Override
            public int compare(AnnotationInformation a, AnnotationInformation b) {
                long oa = a.order < 0 ? Long.MAX_VALUE : a.order;
                long ob = b.order < 0 ? Long.MAX_VALUE : b.order;
                return Long.compare(oa, ob);
            }
        });
        return new ReflectedFieldInformation(clazz, root, fields);
    }

    private AnnotationInformation scanField(Field f) {
        Element element = f.getAnnotation(Element.class);
        if (element != null) {
            return new AElementInformation(f, element.name(), element.required(), element.order());
        }
        Attribute attribute = f.getAnnotation(Attribute.class);
        if (attribute != null) {
            return new AAttributeInformation(f, attribute.name(), attribute.required(), attribute.boolNumber(), attribute.datePattern(), attribute.chars());
        }
        ElementList list = f.getAnnotation(ElementList.class);
        if (list != null) {
            return new AElementListInformation(f, list.entry(), list.required(), list.order());
        }
        Text text = f.getAnnotation(Text.class);
        if (text != null) {
            return new ATextInformation(f, text.required(), text.datePattern());
        }
        CDATA cdata = f.getAnnotation(CDATA.class);
        if (cdata != null) {
            return new ACDATAInformation(f, cdata.required());
        }
        return null;
    }

    public static class AElementInformation extends AnnotationInformation {
        public final String name;
        public final boolean required;

        public AElementInformation(Field field, String name, boolean required, int order) {
            super(field, 0, order);
            this.name = name;
            this.required = required;
        }
    }

    public static class AAttributeInformation extends AnnotationInformation {
        public final String name;
        public final boolean required;
        public final boolean boolNumber;
        public final String datePattern;
        public final int chars;

        public AAttributeInformation(Field field, String name, boolean required, boolean boolNumber, String datePattern, int chars) {
            super(field, 1, -1);
            this.name = name;
            this.required = required;
            this.boolNumber = boolNumber;
            this.datePattern = datePattern;
            this.chars = chars;
        }
    }

    public static class AElementListInformation extends AnnotationInformation {
        public final String entry;
        public final boolean required;

        public AElementListInformation(Field field, String entry, boolean required, int order) {
            super(field, 2, order);
            this.entry = entry;
            this.required = required;
        }
    }

    public static class ATextInformation extends AnnotationInformation {
        public final boolean required;
        public final String datePattern;

        public ATextInformation(Field field, boolean required, String datePattern) {
            super(field, 4, -1);
            this.required = required;
            this.datePattern = datePattern;
        }
    }

    public static class ACDATAInformation extends AnnotationInformation {
        public final boolean required;

        public ACDATAInformation(Field field, boolean required) {
            super(field, 5, -1);
            this.required = required;
        }
    }

    /**
     * A list whose items are told apart by their element name: entries maps names to item classes.
     */
    public static class AMashedElementListInformation extends AnnotationInformation {
        public final Map<String, Class<?>> entries;

        public AMashedElementListInformation(Field field, Map<String, Class<?>> entries, int order) {
            super(field, 6, order);
            this.entries = entries;
        }
    }
}
