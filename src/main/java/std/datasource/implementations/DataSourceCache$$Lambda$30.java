package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.ignoreMissingRoot. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$30 implements Function {
    private static final DataSourceCache$$Lambda$30 instance = new DataSourceCache$$Lambda$30();

    private DataSourceCache$$Lambda$30() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.ignoreMissingRoot((DSErr) obj);
    }
}
