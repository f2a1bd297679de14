package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

/**
 * Passes each Iterator to DataSourceCache.deleteIteratorEntries, together with the captured
 * DataSourceTransaction and String.
 */
final class DataSourceCacheDeleteIteratorEntries implements Function {
    private final DataSourceTransaction tx;
    private final String dataSourceId;

    private DataSourceCacheDeleteIteratorEntries(DataSourceTransaction dataSourceTransaction, String str) {
        this.tx = dataSourceTransaction;
        this.dataSourceId = str;
    }

    private static Function create(DataSourceTransaction dataSourceTransaction, String str) {
        return new DataSourceCacheDeleteIteratorEntries(dataSourceTransaction, str);
    }

    public static Function of(DataSourceTransaction dataSourceTransaction, String str) {
        return new DataSourceCacheDeleteIteratorEntries(dataSourceTransaction, str);
    }

    @Override
    public Object apply(Object obj) {
        // The transaction comes first and the String second. Keep this order in line with the
        // target's parameters.
        return DataSourceCache.deleteIteratorEntries(this.tx, this.dataSourceId, (Iterator) obj);
    }
}
