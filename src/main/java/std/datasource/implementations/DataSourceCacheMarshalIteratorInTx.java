package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

/**
 * Runs DataSourceCache.marshalIteratorInTx inside a transaction. The Iterator and List are the
 * caller's own objects, not copies.
 */
final class DataSourceCacheMarshalIteratorInTx implements Function {
    private final Iterator iterator;
    private final List seen;

    private DataSourceCacheMarshalIteratorInTx(Iterator iterator, List list) {
        this.iterator = iterator;
        this.seen = list;
    }

    private static Function create(Iterator iterator, List list) {
        return new DataSourceCacheMarshalIteratorInTx(iterator, list);
    }

    public static Function of(Iterator iterator, List list) {
        return new DataSourceCacheMarshalIteratorInTx(iterator, list);
    }

    @Override
    public Object apply(Object obj) {
        // The captured values come first, and the transaction comes last.
        return DataSourceCache.marshalIteratorInTx(this.iterator, this.seen, (DataSourceTransaction) obj);
    }
}
