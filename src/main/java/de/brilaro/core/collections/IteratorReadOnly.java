package de.brilaro.core.collections;

import java.util.Iterator;

/**
 * An iterator that does not allow removal.
 */
public class IteratorReadOnly<T> implements Iterator<T> {
    private final Iterator<T> mDelegate;

    public IteratorReadOnly(Iterator<T> delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return mDelegate.hasNext();
    }

    @Override
    public T next() {
        return mDelegate.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read only");
    }
}
