package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes a Boolean property as a JSON boolean.
 */
public class JCBoolean implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Boolean.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), (boolean) (Boolean) property.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        String name = property.getName();
        property.set(object.isNull(name) ? null : (Boolean) object.getBoolean(name));
    }
}
