package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Passes each DSErr to DataSourceCache.cachedErrWithId, together with the captured Id and
 * DataSource.
 */
final class DataSourceCacheCachedErrWithId implements Function {
    private final Id id;
    private final DataSource cache;

    private DataSourceCacheCachedErrWithId(Id id, DataSource dataSource) {
        this.id = id;
        this.cache = dataSource;
    }

    private static Function create(Id id, DataSource dataSource) {
        return new DataSourceCacheCachedErrWithId(id, dataSource);
    }

    public static Function of(Id id, DataSource dataSource) {
        return new DataSourceCacheCachedErrWithId(id, dataSource);
    }

    @Override
    public Object apply(Object obj) {
        // Argument order is Id, then DataSource, then the error.
        return DataSourceCache.cachedErrWithId(this.id, this.cache, (DSErr) obj);
    }
}
