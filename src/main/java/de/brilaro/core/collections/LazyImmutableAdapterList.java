package de.brilaro.core.collections;

import java.util.AbstractList;

/**
 * An unmodifiable list whose elements are fetched from a {@link ListAdapter} when accessed.
 */
public class LazyImmutableAdapterList<T> extends AbstractList<T> {
    private final ListAdapter<T> mAdapter;

    public LazyImmutableAdapterList(ListAdapter<T> adapter) {
        mAdapter = adapter;
    }

    @Override
    public T get(int index) {
        return mAdapter.get(index);
    }

    @Override
    public int size() {
        return mAdapter.getCount();
    }
}
