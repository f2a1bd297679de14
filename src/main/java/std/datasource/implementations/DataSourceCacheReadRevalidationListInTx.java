package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Stateless adapter for DataSourceCache.readRevalidationListInTx. It keeps one shared
 * instance.
 */
final class DataSourceCacheReadRevalidationListInTx implements Function {
    private static final DataSourceCacheReadRevalidationListInTx instance = new DataSourceCacheReadRevalidationListInTx();

    private DataSourceCacheReadRevalidationListInTx() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.readRevalidationListInTx((DataSourceTransaction) obj);
    }
}
