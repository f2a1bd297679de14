package std.datasource.implementations;


import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSIteratorSerializer;

/**
 * Passes each DSIteratorSerializer to DataSourceCache.unmarshalIterator, together with the Result
 * captured at creation.
 */
final class DataSourceCacheUnmarshalIterator implements Function {
    private final Result json;

    private DataSourceCacheUnmarshalIterator(Result result) {
        this.json = result;
    }

    private static Function create(Result result) {
        return new DataSourceCacheUnmarshalIterator(result);
    }

    public static Function of(Result result) {
        return new DataSourceCacheUnmarshalIterator(result);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.unmarshalIterator(this.json, (DSIteratorSerializer) obj);
    }
}
