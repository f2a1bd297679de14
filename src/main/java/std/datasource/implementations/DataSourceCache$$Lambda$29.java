package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingDataSource. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$29 implements Function {
    private static final DataSourceCache$$Lambda$29 instance = new DataSourceCache$$Lambda$29();

    private DataSourceCache$$Lambda$29() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingDataSource((DSErr) obj);
    }
}
