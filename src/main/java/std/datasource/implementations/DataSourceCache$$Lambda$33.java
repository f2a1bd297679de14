package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingIterators. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$33 implements Function {
    private static final DataSourceCache$$Lambda$33 instance = new DataSourceCache$$Lambda$33();

    private DataSourceCache$$Lambda$33() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingIterators((DSErr) obj);
    }
}
