package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes a float[] property as a JSON array of numbers.
 */
public class JCFloatArray implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(float[].class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        float[] values = (float[]) property.get();
        JSONArray array = new JSONArray();
        for (float v : values) {
            array.put((double) v);
        }
        object.put(property.getName(), array);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        if (object.isNull(property.getName())) {
            property.set(null);
            return;
        }
        JSONArray array = object.getJSONArray(property.getName());
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        property.set(values);
    }
}
