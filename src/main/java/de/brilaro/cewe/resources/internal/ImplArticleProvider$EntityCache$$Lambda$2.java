/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readTransfer$1 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$2 implements ExceptionalFunction {
    private static final ImplArticleProvider$EntityCache$$Lambda$2 instance = new ImplArticleProvider$EntityCache$$Lambda$2();

    private ImplArticleProvider$EntityCache$$Lambda$2() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readTransfer$1((InputStream) o);
        } catch (Throwable throwable) {
            // Whatever the read throws, checked or not, is rethrown as the same object instead of
            // being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
