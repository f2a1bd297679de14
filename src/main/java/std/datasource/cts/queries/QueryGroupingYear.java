package std.datasource.cts.queries;

import std.None;
import std.Optional;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryMaster;

/**
 * One entry per year with images, newest first: its {@link DTTakenAt} is the start of the year,
 * its {@link DTCount} the number of images of that year.
 */
public final class QueryGroupingYear extends QueryMaster {

    QueryGroupingYear() {
    }

    public DSQuery.Query create() {
        return DSQuery.Query.create(DSQuery.ProjectionBuilder.select(DTTakenAt.class, DTCount.class),
                DSQuery.FilterBuilder.none(),
                DSQuery.SortingBuilder.declare().desc(DTTakenAt.class).finish());
    }

    public Optional<None> apply(DSQuery.Query query) {
        return query.equals(create()) ? Optional.some(None.NIL) : Optional.none();
    }
}
