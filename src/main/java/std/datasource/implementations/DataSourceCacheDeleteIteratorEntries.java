package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

/**
 * Passes each Iterator to DataSourceCache.deleteIteratorEntries, together with the captured
 * DataSourceTransaction and String.
 */
final class DataSourceCacheDeleteIteratorEntries implements Function {
    private final DataSourceTransaction arg$1;
    private final String arg$2;

    private DataSourceCacheDeleteIteratorEntries(DataSourceTransaction dataSourceTransaction, String str) {
        this.arg$1 = dataSourceTransaction;
        this.arg$2 = str;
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
        return DataSourceCache.deleteIteratorEntries(this.arg$1, this.arg$2, (Iterator) obj);
    }
}
