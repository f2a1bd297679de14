package std.datasource.implementations;


import std.Function;
import std.Result;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.unmarshalIteratorInTx with the captured Result inside the
 * DataSourceTransaction passed to apply.
 */
final class DataSourceCacheUnmarshalIteratorInTx implements Function {
    private final Result arg$1;

    private DataSourceCacheUnmarshalIteratorInTx(Result result) {
        this.arg$1 = result;
    }

    private static Function create(Result result) {
        return new DataSourceCacheUnmarshalIteratorInTx(result);
    }

    public static Function of(Result result) {
        return new DataSourceCacheUnmarshalIteratorInTx(result);
    }

    @Override
    public Object apply(Object obj) {
        // An argument of any other type fails the cast before the call.
        return DataSourceCache.unmarshalIteratorInTx(this.arg$1, (DataSourceTransaction) obj);
    }
}
