/*
 * Binds a Path and an OrderingDetailsResponse; apply casts its argument to DataSourceTransaction
 * and forwards all three to ImplArticleProvider._lambda$updateOrderingDetails$12, returning that
 * result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

final class ImplArticleProvider$$Lambda$9 implements Function {
    private final Path path;
    private final OrderingDetailsResponse response;

    private ImplArticleProvider$$Lambda$9(Path path, OrderingDetailsResponse response) {
        this.path = path;
        this.response = response;
    }

    /**
     * Each call yields a new instance holding the given path and response for all of its later
     * applies.
     */
    public static Function lambdaFactory$(Path path, OrderingDetailsResponse response) {
        return new ImplArticleProvider$$Lambda$9(path, response);
    }

    @Override
    public Object apply(Object o) {
        return ImplArticleProvider._lambda$updateOrderingDetails$12(this.path, this.response, (DataSourceTransaction) o);
    }
}
