package de.brilaro.property.serializer.json;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;

import java.util.List;

/**
 * Converts the values of properties of the given classes to and from JSON, under the property's
 * name.
 */
public interface JsonConverter {
    List<Class<?>> getConvertibles();

    void toJson(Json json, Property property, JSONObject object);

    void toProperty(Json json, JSONObject object, Property property);
}
