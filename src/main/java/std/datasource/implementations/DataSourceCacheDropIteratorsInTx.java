package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.dropIteratorsInTx inside the given transaction. The String
 * captured at creation goes first.
 */
final class DataSourceCacheDropIteratorsInTx implements Function {
    private final String dataSourceId;

    private DataSourceCacheDropIteratorsInTx(String str) {
        this.dataSourceId = str;
    }

    private static Function create(String str) {
        return new DataSourceCacheDropIteratorsInTx(str);
    }

    public static Function of(String str) {
        return new DataSourceCacheDropIteratorsInTx(str);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.dropIteratorsInTx(this.dataSourceId, (DataSourceTransaction) obj);
    }
}
