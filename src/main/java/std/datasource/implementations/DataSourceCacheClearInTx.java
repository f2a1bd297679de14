package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Stateless adapter for DataSourceCache.clearInTx, applied per transaction. It keeps one
 * shared instance.
 */
final class DataSourceCacheClearInTx implements Function {
    private static final DataSourceCacheClearInTx instance = new DataSourceCacheClearInTx();

    private DataSourceCacheClearInTx() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.clearInTx((DataSourceTransaction) obj);
    }
}
