package de.brilaro.property;

/**
 * Read access to a named value owned by a parent object.
 */
public interface PropertyRead<T> {
    T get();

    boolean isPresent();

    boolean isEmpty();

    Object getParent();

    String getName();

    void addAccessListener(PropertyAccessListener<? super T> listener);

    void removeAccessListener(PropertyAccessListener<? super T> listener);
}
