package std.datasource.cts;

import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * A kind of query: makes queries of its kind and recognises them. One instance per kind, see
 * {@link std.datasource.cts.queries.Queries#getMaster(Class)}.
 */
public abstract class QueryMaster {

    /**
     * @return what the query says, if it is of this kind
     */
    public abstract std.Optional<?> apply(DSQuery.Query query);

    /**
     * @return whether the query has exactly one condition, on the type with the comparator
     */
    protected static boolean isSingle(DSQuery.Filter filter, Class<? extends Field> type, DSQuery.FilterComparator comparator) {
        List<DSQuery.FilterDirective<?, ?>> d = filter.getDirectives();
        return d.size() == 1 && d.get(0).getType() == type && d.get(0).getComparator() == comparator;
    }

    /**
     * @return whether the sorting is exactly the one key
     */
    protected static boolean isSorting(DSQuery.Sorting sorting, Class<? extends Field> type, boolean ascending) {
        List<DSQuery.SortDirective> s = sorting.getDirectives();
        return s.size() == 1 && s.get(0).getType() == type && s.get(0).isAscending() == ascending;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
