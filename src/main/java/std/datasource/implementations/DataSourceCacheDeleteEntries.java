package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Passes each List to DataSourceCache.deleteEntries, together with the DataSourceTransaction
 * captured at creation. The transaction is reused for every call on this instance.
 */
final class DataSourceCacheDeleteEntries implements Function {
    private final DataSourceTransaction tx;

    private DataSourceCacheDeleteEntries(DataSourceTransaction dataSourceTransaction) {
        this.tx = dataSourceTransaction;
    }

    private static Function create(DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCacheDeleteEntries(dataSourceTransaction);
    }

    public static Function of(DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCacheDeleteEntries(dataSourceTransaction);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.deleteEntries(this.tx, (List) obj);
    }
}
