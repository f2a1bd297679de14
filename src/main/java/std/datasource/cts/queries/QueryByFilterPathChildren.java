package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;

import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTParentPath} is the given value.
 */
public final class QueryByFilterPathChildren extends QueryMaster {

    public static final class QueryByFilterPathChildrenAccess {
        private final Path mValue;

        QueryByFilterPathChildrenAccess(Path value) {
            mValue = value;
        }

        public Path getParentPath() {
            return mValue;
        }
    }

    QueryByFilterPathChildren() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(value).finish(),
                DSQuery.SortingBuilder.none());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterPathChildrenAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTParentPath.class, DSQuery.FilterComparator.Equals)
                && query.getSorting().getDirectives().isEmpty()) {
            return Optional.some(new QueryByFilterPathChildrenAccess((Path) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
