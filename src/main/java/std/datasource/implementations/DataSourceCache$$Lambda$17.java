package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

/**
 * Runs DataSourceCache.marshalIteratorInTx inside a transaction. The Iterator and List are the
 * caller's own objects, not copies.
 */
final class DataSourceCache$$Lambda$17 implements Function {
    private final Iterator arg$1;
    private final List arg$2;

    private DataSourceCache$$Lambda$17(Iterator iterator, List list) {
        this.arg$1 = iterator;
        this.arg$2 = list;
    }

    private static Function create(Iterator iterator, List list) {
        return new DataSourceCache$$Lambda$17(iterator, list);
    }

    public static Function lambdaFactory$(Iterator iterator, List list) {
        return new DataSourceCache$$Lambda$17(iterator, list);
    }

    @Override
    public Object apply(Object obj) {
        // The captured values come first, and the transaction comes last.
        return DataSourceCache.marshalIteratorInTx(this.arg$1, this.arg$2, (DataSourceTransaction) obj);
    }
}
