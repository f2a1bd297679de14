package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTId} is the given value.
 */
public final class QueryByFilterId extends QueryMaster {

    public static final class QueryByFilterIdAccess {
        private final Id mValue;

        QueryByFilterIdAccess(Id value) {
            mValue = value;
        }

        public Id getId() {
            return mValue;
        }
    }

    QueryByFilterId() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTId.class).is(value).finish(),
                DSQuery.SortingBuilder.none());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterIdAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTId.class, DSQuery.FilterComparator.Equals)
                && query.getSorting().getDirectives().isEmpty()) {
            return Optional.some(new QueryByFilterIdAccess((Id) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
