package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Passes each DSQuery to DataSourceCache.dropIteratorsByQuery, together with the captured String
 * and DataSourceTransaction.
 */
final class DataSourceCacheDropIteratorsByQuery implements Function {
    private final String dataSourceId;
    private final DataSourceTransaction tx;

    private DataSourceCacheDropIteratorsByQuery(String str, DataSourceTransaction dataSourceTransaction) {
        this.dataSourceId = str;
        this.tx = dataSourceTransaction;
    }

    private static Function create(String str, DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCacheDropIteratorsByQuery(str, dataSourceTransaction);
    }

    public static Function of(String str, DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCacheDropIteratorsByQuery(str, dataSourceTransaction);
    }

    @Override
    public Object apply(Object obj) {
        // The String comes before the transaction here. This is the reverse of the order used by
        // DataSourceCacheDeleteIteratorEntries.
        return DataSourceCache.dropIteratorsByQuery(this.dataSourceId, this.tx, (DSQuery) obj);
    }
}
