package std.datasource.implementations;

import java.util.List;

import std.Callable;
import std.datasource.DataSource;

/**
 * Callable that takes no argument. The list and DataSource are fixed at creation and passed to
 * DataSourceCache.putSeenDTOs on each call.
 */
final class DataSourceCachePutSeenDTOs implements Callable {
    private final List seen;
    private final DataSource cache;

    private DataSourceCachePutSeenDTOs(List list, DataSource dataSource) {
        this.seen = list;
        this.cache = dataSource;
    }

    private static Callable create(List list, DataSource dataSource) {
        return new DataSourceCachePutSeenDTOs(list, dataSource);
    }

    public static Callable of(List list, DataSource dataSource) {
        return new DataSourceCachePutSeenDTOs(list, dataSource);
    }

    @Override
    public Object call() {
        return DataSourceCache.putSeenDTOs(this.seen, this.cache);
    }
}
