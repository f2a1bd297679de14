package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingDataSource. It keeps one shared
 * instance.
 */
final class DataSourceCacheIgnoreMissingDataSource implements Function {
    private static final DataSourceCacheIgnoreMissingDataSource instance = new DataSourceCacheIgnoreMissingDataSource();

    private DataSourceCacheIgnoreMissingDataSource() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingDataSource((DSErr) obj);
    }
}
