package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.dropIteratorsInTx inside the given transaction. The String
 * captured at creation goes first.
 */
final class DataSourceCacheDropIteratorsInTx implements Function {
    private final String arg$1;

    private DataSourceCacheDropIteratorsInTx(String str) {
        this.arg$1 = str;
    }

    private static Function create(String str) {
        return new DataSourceCacheDropIteratorsInTx(str);
    }

    public static Function of(String str) {
        return new DataSourceCacheDropIteratorsInTx(str);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.dropIteratorsInTx(this.arg$1, (DataSourceTransaction) obj);
    }
}
