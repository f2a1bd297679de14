package std.datasource.cts.queries;

import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries taken from (inclusive) to (exclusive) the given times, sorted by {@link DTTakenAt}
 * descending.
 */
public final class QueryByFilterTimeIntervalSortTakenAtDsc extends QueryMaster {

    public static final class QueryByFilterTimeIntervalSortTakenAtDscAccess {
        private final long mFrom;
        private final long mTo;

        QueryByFilterTimeIntervalSortTakenAtDscAccess(long from, long to) {
            mFrom = from;
            mTo = to;
        }

        public long getFrom() {
            return mFrom;
        }

        public long getTo() {
            return mTo;
        }
    }

    QueryByFilterTimeIntervalSortTakenAtDsc() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, long from, long to) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTTakenAt.class).greaterEquals(from)
                        .where(DTTakenAt.class).less(to).finish(),
                DSQuery.SortingBuilder.declare().desc(DTTakenAt.class).finish());
    }

    public Optional<QueryByFilterTimeIntervalSortTakenAtDscAccess> apply(DSQuery.Query query) {
        List<DSQuery.FilterDirective<?, ?>> d = query.getFilter().getDirectives();
        if (d.size() == 2 && d.get(0).getType() == DTTakenAt.class && d.get(1).getType() == DTTakenAt.class
                && d.get(0).getComparator() == DSQuery.FilterComparator.GreaterEquals
                && d.get(1).getComparator() == DSQuery.FilterComparator.Less
                && d.get(1).getConnector() == DSQuery.FilterConnector.And
                && isSorting(query.getSorting(), DTTakenAt.class, false)) {
            return Optional.some(new QueryByFilterTimeIntervalSortTakenAtDscAccess((Long) d.get(0).getValue(), (Long) d.get(1).getValue()));
        }
        return Optional.none();
    }
}
