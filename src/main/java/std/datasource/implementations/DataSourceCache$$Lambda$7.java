package std.datasource.implementations;


import std.Function;
import std.datasource.DTO;

/**
 * Stateless mapping of a DTO through DataSourceCache.okDTO. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$7 implements Function {
    private static final DataSourceCache$$Lambda$7 instance = new DataSourceCache$$Lambda$7();

    private DataSourceCache$$Lambda$7() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.okDTO((DTO) obj);
    }
}
