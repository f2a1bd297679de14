package std.datasource.implementations;


import std.Function;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Passes each DSQuery to DataSourceCache.clearDataSourceByQuery, together with the String and
 * DataSource captured at creation.
 */
final class DataSourceCacheClearDataSourceByQuery implements Function {
    private final String dataSourceId;
    private final DataSource cache;

    private DataSourceCacheClearDataSourceByQuery(String str, DataSource dataSource) {
        this.dataSourceId = str;
        this.cache = dataSource;
    }

    private static Function create(String str, DataSource dataSource) {
        return new DataSourceCacheClearDataSourceByQuery(str, dataSource);
    }

    public static Function of(String str, DataSource dataSource) {
        return new DataSourceCacheClearDataSourceByQuery(str, dataSource);
    }

    @Override
    public Object apply(Object obj) {
        // Argument order is String, then DataSource, then the query.
        return DataSourceCache.clearDataSourceByQuery(this.dataSourceId, this.cache, (DSQuery) obj);
    }
}
