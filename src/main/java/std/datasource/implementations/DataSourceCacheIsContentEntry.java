package std.datasource.implementations;

import java.util.concurrent.atomic.AtomicBoolean;

import std.Function;
import std.datasource.DTO;

/**
 * Passes each DTO to DataSourceCache.isContentEntry. The AtomicBoolean is shared with its creator,
 * so a flag set during the call is visible there.
 */
final class DataSourceCacheIsContentEntry implements Function {
    private final AtomicBoolean dropped;

    private DataSourceCacheIsContentEntry(AtomicBoolean atomicBoolean) {
        this.dropped = atomicBoolean;
    }

    private static Function create(AtomicBoolean atomicBoolean) {
        return new DataSourceCacheIsContentEntry(atomicBoolean);
    }

    public static Function of(AtomicBoolean atomicBoolean) {
        return new DataSourceCacheIsContentEntry(atomicBoolean);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.isContentEntry(this.dropped, (DTO) obj);
    }
}
