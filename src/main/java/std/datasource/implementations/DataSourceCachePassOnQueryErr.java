package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.passOnQueryErr. It keeps one shared
 * instance.
 */
final class DataSourceCachePassOnQueryErr implements Function {
    private static final DataSourceCachePassOnQueryErr instance = new DataSourceCachePassOnQueryErr();

    private DataSourceCachePassOnQueryErr() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.passOnQueryErr((DSErr) obj);
    }
}
