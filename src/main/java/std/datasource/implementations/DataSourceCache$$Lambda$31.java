package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Passes each DSQuery to DataSourceCache.dropIteratorsByQuery, together with the captured String and
 * DataSourceTransaction.
 */
final class DataSourceCache$$Lambda$31 implements Function {
    private final String arg$1;
    private final DataSourceTransaction arg$2;

    private DataSourceCache$$Lambda$31(String str, DataSourceTransaction dataSourceTransaction) {
        this.arg$1 = str;
        this.arg$2 = dataSourceTransaction;
    }

    private static Function create(String str, DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCache$$Lambda$31(str, dataSourceTransaction);
    }

    public static Function lambdaFactory$(String str, DataSourceTransaction dataSourceTransaction) {
        return new DataSourceCache$$Lambda$31(str, dataSourceTransaction);
    }

    @Override
    public Object apply(Object obj) {
        // The String comes before the transaction here. This is the reverse of the order used by
        // DataSourceCache$$Lambda$32.
        return DataSourceCache.dropIteratorsByQuery(this.arg$1, this.arg$2, (DSQuery) obj);
    }
}
