package de.brilaro.property;

import java.util.List;

/**
 * A list valued property. add and remove assign a changed copy of the list, so interceptors,
 * observers and postconditions see each change.
 */
public interface PropertyList<T> extends Property<List<T>>, Iterable<T> {
    void add(T entry);

    boolean remove(Object entry);

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @return the declared class of the entries
     */
    Class<T> getEntryClass();
}
