/*
 * Maps property-based objects to and from JSON objects through a registry of JsonConverter
 * instances, each keyed by the exact Class it handles. One shared instance is filled with the
 * built-in converters when the class loads. Converters for enum types are added on first use.
 * Serializing walks each property and skips null or default values. Deserializing walks the same
 * properties and gives absent ones their default or null. read and write wrap these conversions
 * around a data-source stream as UTF text.
 */
package de.brilaro.property.serializer.json;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWithType;
import de.brilaro.property.serializer.json.converter.JCBoolean;
import de.brilaro.property.serializer.json.converter.JCByte;
import de.brilaro.property.serializer.json.converter.JCDTO;
import de.brilaro.property.serializer.json.converter.JCDouble;
import de.brilaro.property.serializer.json.converter.JCEnum;
import de.brilaro.property.serializer.json.converter.JCFloat;
import de.brilaro.property.serializer.json.converter.JCFloatArray;
import de.brilaro.property.serializer.json.converter.JCId;
import de.brilaro.property.serializer.json.converter.JCInteger;
import de.brilaro.property.serializer.json.converter.JCList;
import de.brilaro.property.serializer.json.converter.JCLong;
import de.brilaro.property.serializer.json.converter.JCPath;
import de.brilaro.property.serializer.json.converter.JCShort;
import de.brilaro.property.serializer.json.converter.JCString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.Strings;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.abstractions.dao.Path;

public final class Json {

    /**
     * Shared registry built once during class initialisation; anything registered on it later is
     * visible to every caller of getInstance.
     */
    private static final Json instance;
    /**
     * IdentityHashMap compares Class keys by reference, so lookup is an exact-class match: a
     * converter for a supertype is not found for a subclass.
     */
    private Map<Class, JsonConverter> converters;

    static {
        instance = new Json();

        instance.addConverter(new JCString());
        instance.addConverter(new JCBoolean());
        instance.addConverter(new JCInteger());
        instance.addConverter(new JCLong());
        instance.addConverter(new JCShort());
        instance.addConverter(new JCByte());
        instance.addConverter(new JCId());
        instance.addConverter(new JCPath());
        instance.addConverter(new JCDTO());
        instance.addConverter(new JCFloat());
        instance.addConverter(new JCDouble());
        instance.addConverter(new JCFloatArray());
        instance.addConverter(new JCList());



    }

    /**
     * Public, so separate registries can be made; these start with no converters at all, not even
     * the built-in ones.
     */
    public Json() {
        converters = new IdentityHashMap<>();

    }

    public static Json getInstance() {
        return instance;
    }


    public void addConverter(JsonConverter converter) {
        synchronized (this) {
            for (Class c : converter.getConvertibles()) {
                // A later converter claiming the same class replaces the earlier one; the warning
                // is only a log entry.
                if (converters.containsKey(c)) {
                    Logger logger = LoggerFactory.getLogger(getClass());
                    logger.warn("type {} is redefined by {}", c, converter);

                }
                converters.put(c, converter);
            }
        }
    }

    public @Nullable
    JsonConverter getConverter(Class<?> c) {
        synchronized (this) {
            return converters.get(c);
        }
    }


    /**
     * Instantiates c through Properties and fills it from the object, so c must yield an instance
     * that is also a PropertiesAccessor.
     */
    public <T> T create(Class<T> c, JSONObject object) {
        T obj = Properties.create(c);

        fromJson(object, (PropertiesAccessor) obj);

        return obj;
    }

    public void fromJson(final JSONObject object, PropertiesAccessor accessor) {


        accessor.forEach(property -> {
            if (object.has(property.getName())) {
                // The converter is chosen from the property's declared or runtime type, not from
                // the JSON value's type.
                Class<?> type = getType(property);
                ensureEnumConverter(type);
                JsonConverter converter = getConverter(type);
                if (converter == null) {
                    // With no converter the value is treated as a nested JSON object and built
                    // recursively with create, so unknown types must themselves be property
                    // classes.
                    property.set(create(type, object.getJSONObject(property.getName())));
                } else {
                    converter.toProperty(Json.this, object, property);
                }
            } else if (property instanceof PropertyWithRange) {
                property.set(((PropertyWithRange) property).getDefaultValue());
            } else {
                property.set(null);
            }

            return true;
        });
    }

    /**
     * Reads the given dto type from the given DSHandleLocal and path.
     */
    @SuppressWarnings("unchecked")
    public <T> Result<T, DSErr> read(final Class<T> c, DSHandleLocal handleLocal, Path path) {
        return DS.read(handleLocal, path, is -> {
            String json = Strings.readUTF(is);
            try {
                return Result.ok(create(c, new JSONObject(json)));
            } catch (JSONException e) {
                // A JSONException from malformed text is wrapped in an IOException and thrown out
                // of the callback rather than returned as a Result.
                throw new IOException(e);
            }
        });
    }

    public Result<None, DSErr> write(DSHandleLocal handleLocal, Path path, Object obj) {

        return DS.write(handleLocal, path, os -> {
            Strings.writeUTF(os, toJson(obj).toString());
            return Result.none();
        });

    }


    public @Nullable
    JSONObject toJson(final @Nullable Object obj) {
        if (obj == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        toJson((PropertiesAccessor) obj, o);
        return o;
    }


    public void toJson(PropertiesAccessor accessor, final JSONObject properties) {
        accessor.forEach(property -> {
            // Null and default values are left out, e.g. a ranged property with default 0 holding
            // 0 writes nothing, and fromJson restores 0 when the key is missing.
            if (isDefaultValue(property)) {
                return true;
            }
            Object obj = property.get();
            // Nested property objects are serialized recursively before any converter lookup, so
            // they need no converter of their own.
            if (obj instanceof PropertiesAccessor) {
                JSONObject o = new JSONObject();
                toJson((PropertiesAccessor) obj, o);
                properties.put(property.getName(), o);
            } else {
                Class<?> type = getType(property);
                ensureEnumConverter(type);
                JsonConverter converter;
                synchronized (this) {
                    converter = converters.get(type);
                }

                if (converter != null) {
                    converter.toJson(this, property, properties);

                } else {
                    // A value with no converter is logged and left out of the output rather than
                    // failing the whole object.
                    Logger logger = LoggerFactory.getLogger(getClass());
                    logger.warn("cannot convert '{}' because no compatible converter is available. Consider adding one using Json.getInstance().addConverter(JsonConverter)", type);

                }
            }
            return true;
        });


    }

    private void ensureEnumConverter(Class<?> type) {
        if (type.isEnum()) {
            // The check and the add run under one lock, and addConverter takes the same reentrant
            // lock, so concurrent first uses of an enum register only one JCEnum.
            synchronized (this) {
                if (converters.containsKey(type)) {
                    return;
                }
                addConverter(new JCEnum(type));
            }
        }
    }

    private Class<?> getType(Property property) {
        if (property instanceof PropertyWithType) {
            // All list properties map to PropertyList.class, so one list converter handles them
            // regardless of element type.
            if (property instanceof PropertyList) {
                return PropertyList.class;
            } else {
                return ((PropertyWithType) property).getDeclaredClass();
            }
        }
        // Untyped properties fall back to the runtime class of the current value.
        return property.get().getClass();
    }

    private boolean isDefaultValue(Property property) {
        Object value = property.get();
        if (value == null) {
            return true;
        }

        Object defaultValue = null;

        if (property instanceof PropertyWithRange) {
            defaultValue = ((PropertyWithRange) property).getDefaultValue();
        }


        // The identity check also matches values without a usable equals; equals then catches
        // equal but distinct values.
        if (defaultValue == value) {
            return true;
        }

        if (defaultValue != null && defaultValue.equals(value)) {
            return true;
        }


        return false;
    }

}
