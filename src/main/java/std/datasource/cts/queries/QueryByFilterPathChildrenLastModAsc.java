package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTParentPath} is the given value, sorted by DTLastMod ascending.
 */
public final class QueryByFilterPathChildrenLastModAsc extends QueryMaster {

    public static final class QueryByFilterPathChildrenLastModAscAccess {
        private final Path mValue;

        QueryByFilterPathChildrenLastModAscAccess(Path value) {
            mValue = value;
        }

        public Path getParentPath() {
            return mValue;
        }
    }

    QueryByFilterPathChildrenLastModAsc() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(value).finish(),
                DSQuery.SortingBuilder.declare().asc(DTLastMod.class).finish());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterPathChildrenLastModAscAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTParentPath.class, DSQuery.FilterComparator.Equals)
                && isSorting(query.getSorting(), DTLastMod.class, true)) {
            return Optional.some(new QueryByFilterPathChildrenLastModAscAccess((Path) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
