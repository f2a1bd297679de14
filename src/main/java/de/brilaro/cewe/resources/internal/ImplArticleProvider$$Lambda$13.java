/*
 * Binds an ImplArticleProvider and two lists, then on apply forwards them with the given
 * DataSourceTransaction to ImplArticleProvider._lambda$getTemplates_wiz$17 and returns its result.
 */
package de.brilaro.cewe.resources.internal;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ImplArticleProvider$$Lambda$13 implements Function {
    private final ImplArticleProvider provider;
    private final List firstList;
    private final List secondList;

    private ImplArticleProvider$$Lambda$13(ImplArticleProvider provider, List firstList, List secondList) {
        this.provider = provider;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    public static Function lambdaFactory$(ImplArticleProvider provider, List firstList, List secondList) {
        return new ImplArticleProvider$$Lambda$13(provider, firstList, secondList);
    }

    @Override
    public Object apply(Object o) {
        // There is no catch here: whatever the target throws reaches the caller of apply directly,
        // and an argument that is not a DataSourceTransaction fails the cast.
        return ImplArticleProvider._lambda$getTemplates_wiz$17(this.provider, this.firstList, this.secondList, (DataSourceTransaction) o);
    }
}
