package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * Writes an Id property as its string form.
 */
public class JCId implements JsonConverter {
    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Id.class);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), property.get().toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void toProperty(Json json, JSONObject object, Property property) {
        if (object.isNull(property.getName())) {
            property.set(null);
            return;
        }
        String text = object.getString(property.getName());
        Optional<Id> id = Id.parse(text);
        if (!id.isPresent()) {
            throw new IllegalArgumentException("invalid id of " + property.getName() + ": " + text);
        }
        property.set(id.get());
    }
}
