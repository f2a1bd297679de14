package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes a Double property as a JSON number.
 */
public class JCDouble implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Double.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), (double) (Double) property.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        String name = property.getName();
        property.set(object.isNull(name) ? null : (Double) object.getDouble(name));
    }
}
