/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readOrderdetails$6 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$7 implements ExceptionalFunction {
    private static final ImplArticleProvider$EntityCache$$Lambda$7 instance = new ImplArticleProvider$EntityCache$$Lambda$7();

    private ImplArticleProvider$EntityCache$$Lambda$7() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readOrderdetails$6((InputStream) o);
        } catch (Throwable throwable) {
            // Any throwable from the read, checked ones included, leaves apply as the same object
            // rather than wrapped in another exception.
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
