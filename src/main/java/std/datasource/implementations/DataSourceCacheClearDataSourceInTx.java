package std.datasource.implementations;


import std.Function;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.clearDataSourceInTx inside the given transaction. The String and DataSource
 * are fixed when the instance is created.
 */
final class DataSourceCacheClearDataSourceInTx implements Function {
    private final String dataSourceId;
    private final DataSource cache;

    private DataSourceCacheClearDataSourceInTx(String str, DataSource dataSource) {
        this.dataSourceId = str;
        this.cache = dataSource;
    }

    private static Function create(String str, DataSource dataSource) {
        return new DataSourceCacheClearDataSourceInTx(str, dataSource);
    }

    public static Function of(String str, DataSource dataSource) {
        return new DataSourceCacheClearDataSourceInTx(str, dataSource);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.clearDataSourceInTx(this.dataSourceId, this.cache, (DataSourceTransaction) obj);
    }
}
