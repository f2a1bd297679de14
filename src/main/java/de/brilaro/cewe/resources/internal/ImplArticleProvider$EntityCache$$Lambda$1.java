/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readArticle$0 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$1 implements ExceptionalFunction {
    /**
     * Holding no state, one shared instance is made when the class loads and is returned by every
     * lambdaFactory$ call.
     */
    private static final ImplArticleProvider$EntityCache$$Lambda$1 instance = new ImplArticleProvider$EntityCache$$Lambda$1();

    private ImplArticleProvider$EntityCache$$Lambda$1() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readArticle$0((InputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
