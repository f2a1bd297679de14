package std.datasource.cts.queries;

import std.None;
import std.Optional;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * The tags of a data source's history, each an entry with its {@link DTSnapshot}.
 */
public final class QueryTransactionTags extends QueryMaster {

    QueryTransactionTags() {
    }

    public DSQuery.Query create(DSQuery.Projection projection) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTSnapshot.class).isNot(null).finish(),
                DSQuery.SortingBuilder.none());
    }

    public Optional<None> apply(DSQuery.Query query) {
        if (isSingle(query.getFilter(), DTSnapshot.class, DSQuery.FilterComparator.NotEquals)
                && query.getFilter().getDirectives().get(0).getValue() == null) {
            return Optional.some(None.NIL);
        }
        return Optional.none();
    }
}
