package de.brilaro.property;

/**
 * Per-instance key/value store of an auto implemented object, not part of its properties.
 */
public interface MetaObject {
    Object get(String key);

    void put(String key, Object value);
}
