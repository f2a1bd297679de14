/*
 * Converts ArrayFloat property values to a JSON array of numbers and back, copying elements in
 * index order in both directions.
 */
package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

import std.ArrayFloat;

public class JCArrayFloat implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.asList(ArrayFloat.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        ArrayFloat af = (ArrayFloat) property.get();
        JSONArray array = new JSONArray();
        // Elements are written in index order, so an ArrayFloat of 1.5 and 2.0 becomes [1.5,2.0].
        for (int i = 0; i < af.length(); i++) {
            array.put(af.get(i));
        }
        object.put(property.getName(), array);
    }

    @Override
    public void toProperty(Json json, JSONObject object, Property property) {
        if (object.has(property.getName())) {
            JSONArray array = object.getJSONArray(property.getName());
            float f[] = new float[array.length()];
            for (int i = 0; i < f.length; i++) {
                // Each number is read as a double and narrowed to float, so 0.1 comes back as the
                // nearest float, not the exact double.
                f[i] = (float) array.getDouble(i);
            }
            property.set(ArrayFloat.fromValues(f));
        } else {
            property.set(null);
        }
    }
}
