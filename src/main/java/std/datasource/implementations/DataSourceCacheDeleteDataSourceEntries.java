package std.datasource.implementations;


import std.Function;
import std.datasource.DataSource;
import std.datasource.Iterator;

/**
 * Passes each Iterator to DataSourceCache.deleteDataSourceEntries, together with the DataSource
 * captured at creation.
 */
final class DataSourceCacheDeleteDataSourceEntries implements Function {
    private final DataSource cache;

    private DataSourceCacheDeleteDataSourceEntries(DataSource dataSource) {
        this.cache = dataSource;
    }

    private static Function create(DataSource dataSource) {
        return new DataSourceCacheDeleteDataSourceEntries(dataSource);
    }

    public static Function of(DataSource dataSource) {
        return new DataSourceCacheDeleteDataSourceEntries(dataSource);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.deleteDataSourceEntries(this.cache, (Iterator) obj);
    }
}
