package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Passes each DSErr to DataSourceCache.sourceErrWithId, together with the Id captured at
 * creation.
 */
final class DataSourceCacheSourceErrWithId implements Function {
    private final Id id;

    private DataSourceCacheSourceErrWithId(Id id) {
        this.id = id;
    }

    private static Function create(Id id) {
        return new DataSourceCacheSourceErrWithId(id);
    }

    public static Function of(Id id) {
        return new DataSourceCacheSourceErrWithId(id);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.sourceErrWithId(this.id, (DSErr) obj);
    }
}
