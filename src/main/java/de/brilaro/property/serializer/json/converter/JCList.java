package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a PropertyList as a JSON array: property objects as nested objects, enums by name, other
 * entries as JSON values.
 */
public class JCList implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(PropertyList.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        JSONArray array = new JSONArray();
        for (Object entry : (PropertyList<?>) property) {
            if (entry instanceof PropertiesAccessor) {
                array.put(json.toJson(entry));
            } else if (entry instanceof Enum) {
                array.put(((Enum<?>) entry).name());
            } else {
                array.put(entry);
            }
        }
        object.put(property.getName(), array);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void toProperty(Json json, JSONObject object, Property property) {
        Class<?> entryClass = ((PropertyList<?>) property).getEntryClass();
        if (object.isNull(property.getName())) {
            property.set(null);
            return;
        }
        JSONArray array = object.getJSONArray(property.getName());
        List list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) {
                list.add(null);
            } else if (entryClass.isInterface()) {
                list.add(json.create(entryClass, array.getJSONObject(i)));
            } else if (entryClass.isEnum()) {
                list.add(Enum.valueOf((Class) entryClass, array.getString(i)));
            } else if (entryClass == String.class) {
                list.add(array.getString(i));
            } else if (entryClass == Integer.class) {
                list.add(array.getInt(i));
            } else if (entryClass == Long.class) {
                list.add(array.getLong(i));
            } else if (entryClass == Double.class) {
                list.add(array.getDouble(i));
            } else if (entryClass == Float.class) {
                list.add((float) array.getDouble(i));
            } else if (entryClass == Boolean.class) {
                list.add(array.getBoolean(i));
            } else {
                list.add(array.get(i));
            }
        }
        property.set(list);
    }
}
