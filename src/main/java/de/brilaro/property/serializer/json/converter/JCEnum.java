package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes an enum property by the constant's name.
 */
public class JCEnum implements JsonConverter {
    private final Class<?> mType;

    public JCEnum(Class<?> enumType) {
        mType = enumType;
    }

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(mType);
    }

    @Override
    public void toJson(Json json, Property property, JSONObject object) {
        object.put(property.getName(), ((Enum<?>) property.get()).name());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void toProperty(Json json, JSONObject object, Property property) {
        if (object.isNull(property.getName())) {
            property.set(null);
            return;
        }
        property.set(Enum.valueOf((Class) mType, object.getString(property.getName())));
    }
}
