package std.datasource.implementations;


import std.Function;
import std.datasource.DataSource;
import std.datasource.Iterator;

/**
 * Passes each Iterator to DataSourceCache.deleteDataSourceEntries, together with the DataSource captured
 * at creation.
 */
final class DataSourceCache$$Lambda$28 implements Function {
    private final DataSource arg$1;

    private DataSourceCache$$Lambda$28(DataSource dataSource) {
        this.arg$1 = dataSource;
    }

    private static Function create(DataSource dataSource) {
        return new DataSourceCache$$Lambda$28(dataSource);
    }

    public static Function lambdaFactory$(DataSource dataSource) {
        return new DataSourceCache$$Lambda$28(dataSource);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.deleteDataSourceEntries(this.arg$1, (Iterator) obj);
    }
}
