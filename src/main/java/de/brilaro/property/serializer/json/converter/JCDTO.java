package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

import std.datasource.DTO;
import std.datasource.DTOFactory;

/**
 * Writes a DTO property with the registered DTO serializers.
 */
public class JCDTO implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(DTO.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), DTOFactory.getFactory().toJson((DTO) property.get()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        if (object.isNull(property.getName())) {
            property.set(null);
            return;
        }
        property.set(DTOFactory.getFactory().fromJson(object.getJSONObject(property.getName())));
    }
}
