package de.brilaro.property;

/**
 * Notified before and after each read and write of a property.
 */
public interface PropertyAccessListener<T> {
    void onBeforeWrite(Property<? extends T> atom, T oldValue, T newValue);

    void onAfterWrite(Property<? extends T> atom, T oldValue, T newValue);

    void onBeforeRead(Property<? extends T> atom, T currentValue);

    void onAfterRead(Property<? extends T> atom, T lastValue);
}
