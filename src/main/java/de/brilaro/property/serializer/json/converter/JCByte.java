package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes a Byte property as a JSON number.
 */
public class JCByte implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Byte.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), (int) (Byte) property.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        String name = property.getName();
        property.set(object.isNull(name) ? null : (Byte) (byte) object.getInt(name));
    }
}
