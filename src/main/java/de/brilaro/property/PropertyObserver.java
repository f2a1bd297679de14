package de.brilaro.property;

/**
 * Notified after an assignment of a property.
 */
public interface PropertyObserver<T> {
    void onAssigned(PropertyWrite<? extends T> property, T oldValue, T newValue);
}
