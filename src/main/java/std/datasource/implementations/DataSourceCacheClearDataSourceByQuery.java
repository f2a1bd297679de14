package std.datasource.implementations;


import std.Function;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Passes each DSQuery to DataSourceCache.clearDataSourceByQuery, together with the String and DataSource
 * captured at creation.
 */
final class DataSourceCacheClearDataSourceByQuery implements Function {
    private final String arg$1;
    private final DataSource arg$2;

    private DataSourceCacheClearDataSourceByQuery(String str, DataSource dataSource) {
        this.arg$1 = str;
        this.arg$2 = dataSource;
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
        return DataSourceCache.clearDataSourceByQuery(this.arg$1, this.arg$2, (DSQuery) obj);
    }
}
