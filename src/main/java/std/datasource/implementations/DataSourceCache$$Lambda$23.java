package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Stateless adapter for DataSourceCache.readRevalidationListInTx. It keeps one shared
 * instance.
 */
final class DataSourceCache$$Lambda$23 implements Function {
    private static final DataSourceCache$$Lambda$23 instance = new DataSourceCache$$Lambda$23();

    private DataSourceCache$$Lambda$23() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.readRevalidationListInTx((DataSourceTransaction) obj);
    }
}
