package de.brilaro.core.concurrent;

import java.util.List;

/**
 * Told by {@link ForkedCollector} each time items were collected.
 */
public interface CollectorCallback<E> {

    /**
     * @param complete all items so far
     * @param partial  the items that just came in
     */
    void onSupplied(List<E> complete, List<E> partial) throws InterruptedException;
}
