/*
 * Holds an identified, ordered list of typed, named filter properties and serves them as
 * FilterSettings. The list is the serialized data and sets the order used for hashing. A transient
 * TreeMap from name to property is built lazily from that list, and each add and remove then
 * updates both so they stay in step. Lookups go through the map, so a name is found once, and
 * adding a name already present throws. createCopy deep-copies the list and leaves the map to be
 * rebuilt on first use.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Root(name = "properties")
public class Properties implements FilterSettings, Hashable {

    @Attribute
    private String id;
    @ElementList(entry = "property")
    private List<Property> properties;
    /**
     * Not serialized, and null until ensureCache runs, so a freshly deserialized or copied
     * instance starts without it.
     */
    private transient Map<String, Property> propertyCache;

    /**
     * Copies the id and each property through Property.createCopy, and a null list stays null in
     * the copy.
     */
    public static Properties createCopy(Properties properties) {
        Properties p = new Properties();
        p.id = properties.id;
        if(properties.properties != null) {
            p.properties = new ArrayList<Property>(properties.properties.size());
            for(Property entry : properties.properties) {
                p.properties.add(Property.createCopy(entry));
            }
        }
        // skip propertyCache
        return p;
    }

    /**
     * Builds the map once from the list, and later calls return at once. If the list holds the
     * same name twice, the later entry wins, e.g. [a=1, a=2] maps a to the second.
     */
    private void ensureCache() {
        if (propertyCache != null) {
            return;
        }
        // A TreeMap keeps the names sorted and rejects a null name with a NullPointerException.
        propertyCache = new TreeMap<String, Property>();
        if (properties != null) {
            for (Property p : properties) {
                propertyCache.put(p.getName(), p);
            }
        }
    }

    /**
     * Shared by the typed add methods. It makes the list on the first add, rejects a name already
     * present, then appends the new property to both the list and the map. The caller sets the
     * value afterwards.
     */
    private Property addGeneric(String name, FilterPropertyType type, boolean enabled) {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        ensureCache();
        if (hasProperty(name)) {
            throw new IllegalArgumentException("already have a property of " + name);
        }
        Property p = new Property();
        p.setType(type);
        p.setName(name);
        p.setEnabled(enabled);
        properties.add(p);
        propertyCache.put(name, p);
        return p;
    }

    private Property addGeneric(String name, FilterPropertyType type) {
        return addGeneric(name, type, true);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Property addInt(String name, int value, boolean enabled) {
        Property p = addGeneric(name, FilterPropertyType.TInt, enabled);
        p.setAsInt(value);
        return p;
    }

    public Property addFloat(String name, float value, boolean enabled) {
        Property p = addGeneric(name, FilterPropertyType.TFloat, enabled);
        p.setAsFloat(value);
        return p;
    }

    public Property addBoolean(String name, boolean value, boolean enabled) {
        Property p = addGeneric(name, FilterPropertyType.TBool, enabled);
        p.setAsBoolean(value);
        return p;
    }

    public Property addDouble(String name, double value, boolean enabled) {
        Property p = addGeneric(name, FilterPropertyType.TDouble, enabled);
        p.setAsDouble(value);
        return p;
    }

    public Property addString(String name, String value, boolean enabled) {
        Property p = addGeneric(name, FilterPropertyType.TString, enabled);
        p.setAsString(value);
        return p;
    }

    /**
     * These overloads add the property as enabled.
     */
    public Property addInt(String name, int value) {
        return addInt(name, value,true);
    }

    public Property addFloat(String name, float value) {
        return addFloat(name, value,true);
    }

    public Property addBoolean(String name, boolean value) {
        return addBoolean(name, value,true);
    }

    public Property addDouble(String name, double value) {
        return addDouble(name, value,true);
    }

    public Property addString(String name, String value) {
        return addString(name, value,true);
    }

    /**
     * Answers from the map, building it first if needed.
     */
    public boolean hasProperty(String name) {
        ensureCache();
        return propertyCache.containsKey(name);
    }

    @Override
    public Property get(String name) {
        // A missing name throws instead of returning null.
        if (!hasProperty(name)) {
            throw new IllegalArgumentException("no such property " + name);
        }
        return propertyCache.get(name);
    }

    /**
     * Returns the removed property, or null when the list is null or no name matches. Only the
     * first match in list order leaves the list, and the name's key is dropped from the map.
     */
    public Property remove(String name) {
        if (properties == null) {
            return null;
        }
        ensureCache();
        for (Iterator<Property> it = properties.iterator(); it.hasNext(); ) {
            Property p = it.next();
            if (p.getName().equals(name)) {
                it.remove();
                propertyCache.remove(name);
                return p;
            }
        }
        return null;
    }

    @Override
    public String getFilterId() {
        return id;
    }

    @Override
    public List<String> getFilterProperties() {
        ensureCache();
        // Names come in the map's sorted order, not list order, e.g. properties added as b then a
        // give [a, b]. The returned list is a fresh copy.
        List<String> names = new ArrayList<String>(propertyCache.keySet());
        return names;
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        hashCalculator.update(id);
        if(properties != null) {
            for(Property p : properties) {
                hashCalculator.update(p);
            }
        }
    }
}
