package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;

/**
 * Stateless mapping of a DSErr through DataSourceCache.passOnQueryErr. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$26 implements Function {
    private static final DataSourceCache$$Lambda$26 instance = new DataSourceCache$$Lambda$26();

    private DataSourceCache$$Lambda$26() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.passOnQueryErr((DSErr) obj);
    }
}
