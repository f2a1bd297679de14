package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTParentId} is the given value, sorted by DTDisplayName descending.
 */
public final class QueryByFilterIdChildrenSortDisplayNameDsc extends QueryMaster {

    public static final class QueryByFilterIdChildrenSortDisplayNameDscAccess {
        private final Id mValue;

        QueryByFilterIdChildrenSortDisplayNameDscAccess(Id value) {
            mValue = value;
        }

        public Id getParentId() {
            return mValue;
        }
    }

    QueryByFilterIdChildrenSortDisplayNameDsc() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(value).finish(),
                DSQuery.SortingBuilder.declare().desc(DTDisplayName.class).finish());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterIdChildrenSortDisplayNameDscAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTParentId.class, DSQuery.FilterComparator.Equals)
                && isSorting(query.getSorting(), DTDisplayName.class, false)) {
            return Optional.some(new QueryByFilterIdChildrenSortDisplayNameDscAccess((Id) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
