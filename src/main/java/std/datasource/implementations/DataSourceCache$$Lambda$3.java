package std.datasource.implementations;


import std.Function;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Passes each DSErr to DataSourceCache.sourceErrWithId, together with the Id captured at
 * creation.
 */
final class DataSourceCache$$Lambda$3 implements Function {
    private final Id arg$1;

    private DataSourceCache$$Lambda$3(Id id) {
        this.arg$1 = id;
    }

    private static Function create(Id id) {
        return new DataSourceCache$$Lambda$3(id);
    }

    public static Function lambdaFactory$(Id id) {
        return new DataSourceCache$$Lambda$3(id);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.sourceErrWithId(this.arg$1, (DSErr) obj);
    }
}
