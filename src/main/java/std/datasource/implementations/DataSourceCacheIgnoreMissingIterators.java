package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingIterators. It keeps one shared
 * instance.
 */
final class DataSourceCacheIgnoreMissingIterators implements Function {
    private static final DataSourceCacheIgnoreMissingIterators instance = new DataSourceCacheIgnoreMissingIterators();

    private DataSourceCacheIgnoreMissingIterators() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingIterators((DSErr) obj);
    }
}
