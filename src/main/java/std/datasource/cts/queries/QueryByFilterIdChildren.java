package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTParentId} is the given value.
 */
public final class QueryByFilterIdChildren extends QueryMaster {

    public static final class QueryByFilterIdChildrenAccess {
        private final Id mValue;

        QueryByFilterIdChildrenAccess(Id value) {
            mValue = value;
        }

        public Id getParentId() {
            return mValue;
        }
    }

    QueryByFilterIdChildren() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(value).finish(),
                DSQuery.SortingBuilder.none());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterIdChildrenAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTParentId.class, DSQuery.FilterComparator.Equals)
                && query.getSorting().getDirectives().isEmpty()) {
            return Optional.some(new QueryByFilterIdChildrenAccess((Id) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
