package de.brilaro.property;

/**
 * A property with a defined initial (default) value.
 */
public interface PropertyWithRange<T> extends PropertyRead<T> {
    T getDefaultValue();
}
