package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Stateless adapter for DataSourceCache.clearInTx, applied per transaction. It keeps one
 * shared instance.
 */
final class DataSourceCache$$Lambda$20 implements Function {
    private static final DataSourceCache$$Lambda$20 instance = new DataSourceCache$$Lambda$20();

    private DataSourceCache$$Lambda$20() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.clearInTx((DataSourceTransaction) obj);
    }
}
