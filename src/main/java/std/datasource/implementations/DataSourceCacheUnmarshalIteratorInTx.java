package std.datasource.implementations;


import std.Function;
import std.Result;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.unmarshalIteratorInTx with the captured Result inside the
 * DataSourceTransaction passed to apply.
 */
final class DataSourceCacheUnmarshalIteratorInTx implements Function {
    private final Result json;

    private DataSourceCacheUnmarshalIteratorInTx(Result result) {
        this.json = result;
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
        return DataSourceCache.unmarshalIteratorInTx(this.json, (DataSourceTransaction) obj);
    }
}
