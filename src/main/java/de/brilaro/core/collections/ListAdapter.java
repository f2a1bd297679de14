package de.brilaro.core.collections;

/**
 * Gives the elements of a list on demand, see {@link LazyImmutableAdapterList}.
 */
public interface ListAdapter<T> {
    int getCount();

    T get(int index);

    void close();
}
