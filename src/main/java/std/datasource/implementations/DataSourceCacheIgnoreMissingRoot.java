package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingRoot. It keeps one shared
 * instance.
 */
final class DataSourceCacheIgnoreMissingRoot implements Function {
    private static final DataSourceCacheIgnoreMissingRoot instance = new DataSourceCacheIgnoreMissingRoot();

    private DataSourceCacheIgnoreMissingRoot() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingRoot((DSErr) obj);
    }
}
