/*
 * Holds one Article and, on apply, passes it with the given OutputStream to
 * ImplArticleProvider._lambda$insertArticles$13, returning that method's result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.Article;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$10 implements ExceptionalFunction {
    private final Article article;

    private ImplArticleProvider$$Lambda$10(Article article) {
        this.article = article;
    }

    public static ExceptionalFunction lambdaFactory$(Article article) {
        return new ImplArticleProvider$$Lambda$10(article);
    }

    @Override
    public Object apply(Object o) {
        try {
            // An argument that is not an OutputStream fails this cast with ClassCastException,
            // which the catch below rethrows unchanged like any other throwable.
            return ImplArticleProvider._lambda$insertArticles$13(this.article, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
