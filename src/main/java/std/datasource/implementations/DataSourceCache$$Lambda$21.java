package std.datasource.implementations;


import std.Function;
import std.datasource.DataSourceTransaction;

/**
 * Runs DataSourceCache.dropIteratorsInTx inside the given transaction. The String
 * captured at creation goes first.
 */
final class DataSourceCache$$Lambda$21 implements Function {
    private final String arg$1;

    private DataSourceCache$$Lambda$21(String str) {
        this.arg$1 = str;
    }

    private static Function create(String str) {
        return new DataSourceCache$$Lambda$21(str);
    }

    public static Function lambdaFactory$(String str) {
        return new DataSourceCache$$Lambda$21(str);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.dropIteratorsInTx(this.arg$1, (DataSourceTransaction) obj);
    }
}
