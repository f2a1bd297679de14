package std.datasource.implementations;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Function;
import std.datasource.DataSource;

/**
 * Passes each List to DataSourceCache.dropContentEntries, together with the captured DataSource
 * and AtomicBoolean.
 */
final class DataSourceCacheDropContentEntries implements Function {
    private final DataSource cache;
    private final AtomicBoolean dropped;

    private DataSourceCacheDropContentEntries(DataSource dataSource, AtomicBoolean atomicBoolean) {
        this.cache = dataSource;
        // The AtomicBoolean reference is shared, not copied. A change made through it is seen by
        // whoever passed it in.
        this.dropped = atomicBoolean;
    }

    private static Function create(DataSource dataSource, AtomicBoolean atomicBoolean) {
        return new DataSourceCacheDropContentEntries(dataSource, atomicBoolean);
    }

    public static Function of(DataSource dataSource, AtomicBoolean atomicBoolean) {
        return new DataSourceCacheDropContentEntries(dataSource, atomicBoolean);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.dropContentEntries(this.cache, this.dropped, (List) obj);
    }
}
