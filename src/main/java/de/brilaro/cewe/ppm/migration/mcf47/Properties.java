package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Maps the "properties" element of the 2.x project files: "property" entries with key and value.
 */
@Root(name = "properties")
public class Properties implements Serializable {

    /**
     * One "property" entry.
     */
    @Root(name = "property")
    public static class Property implements Serializable {
        @Attribute
        String key;
        @Attribute
        String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Property && Objects.equals(key, ((Property) o).key) && Objects.equals(value, ((Property) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value);
        }
    }

    @ElementList(entry = "property")
    List<Property> properties;

    public List<Property> getProperties() {
        return properties == null ? new ArrayList<>() : properties;
    }

    /**
     * The value of the first entry with the key, null if there is none.
     */
    public String get(String key) {
        for (Property p : getProperties()) {
            if (key.equals(p.key)) {
                return p.value;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Properties && getProperties().equals(((Properties) o).getProperties());
    }

    @Override
    public int hashCode() {
        return getProperties().hashCode();
    }
}
