package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;

/**
 * Passes each DSIteratorSerializer to DataSourceCache.marshalIterator, together with the captured
 * Iterator and List. Both are shared references, not copies.
 */
final class DataSourceCacheMarshalIterator implements Function {
    private final Iterator iterator;
    private final List seen;

    private DataSourceCacheMarshalIterator(Iterator iterator, List list) {
        this.iterator = iterator;
        this.seen = list;
    }

    private static Function create(Iterator iterator, List list) {
        return new DataSourceCacheMarshalIterator(iterator, list);
    }

    public static Function of(Iterator iterator, List list) {
        return new DataSourceCacheMarshalIterator(iterator, list);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.marshalIterator(this.iterator, this.seen, (DSIteratorSerializer) obj);
    }
}
