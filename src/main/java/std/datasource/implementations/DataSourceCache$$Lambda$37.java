package std.datasource.implementations;


import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSIteratorSerializer;

/**
 * Passes each DSIteratorSerializer to DataSourceCache.unmarshalIterator, together with the Result
 * captured at creation.
 */
final class DataSourceCache$$Lambda$37 implements Function {
    private final Result arg$1;

    private DataSourceCache$$Lambda$37(Result result) {
        this.arg$1 = result;
    }

    private static Function create(Result result) {
        return new DataSourceCache$$Lambda$37(result);
    }

    public static Function lambdaFactory$(Result result) {
        return new DataSourceCache$$Lambda$37(result);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.unmarshalIterator(this.arg$1, (DSIteratorSerializer) obj);
    }
}
