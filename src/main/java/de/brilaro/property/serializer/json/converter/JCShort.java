package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes a Short property as a JSON number.
 */
public class JCShort implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Short.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        Short value = (Short) property.get();
        if (value == null) {
            object.put(property.getName(), JSONObject.NULL);
        } else {
            object.put(property.getName(), (int) value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        String name = property.getName();
        property.set(object.isNull(name) ? null : (Short) (short) object.getInt(name));
    }
}
