package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The entries whose {@link DTPath} is the given value.
 */
public final class QueryByFilterPath extends QueryMaster {

    public static final class QueryByFilterPathAccess {
        private final Path mValue;

        QueryByFilterPathAccess(Path value) {
            mValue = value;
        }

        public Path getPath() {
            return mValue;
        }
    }

    QueryByFilterPath() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path value) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTPath.class).is(value).finish(),
                DSQuery.SortingBuilder.none());
    }

    /**
     * @return the value if the query is of this kind
     */
    public Optional<QueryByFilterPathAccess> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTPath.class, DSQuery.FilterComparator.Equals)
                && query.getSorting().getDirectives().isEmpty()) {
            return Optional.some(new QueryByFilterPathAccess((Path) query.getFilter().getDirectives().get(0).getValue()));
        }
        return Optional.none();
    }
}
