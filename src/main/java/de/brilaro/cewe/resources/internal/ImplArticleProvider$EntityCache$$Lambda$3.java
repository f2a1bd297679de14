/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readTemplate$2 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$3 implements ExceptionalFunction {
    private static final ImplArticleProvider$EntityCache$$Lambda$3 instance = new ImplArticleProvider$EntityCache$$Lambda$3();

    private ImplArticleProvider$EntityCache$$Lambda$3() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            // An argument that is not an InputStream fails this cast, and that ClassCastException
            // goes out through the catch unchanged.
            return ImplArticleProvider.EntityCache._lambda$readTemplate$2((InputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
