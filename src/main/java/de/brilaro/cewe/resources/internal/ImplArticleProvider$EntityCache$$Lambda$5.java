/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readStyleCal$4 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$5 implements ExceptionalFunction {
    /**
     * Since no state is captured, this one instance is created at class load and shared by every
     * lambdaFactory$ caller.
     */
    private static final ImplArticleProvider$EntityCache$$Lambda$5 instance = new ImplArticleProvider$EntityCache$$Lambda$5();

    private ImplArticleProvider$EntityCache$$Lambda$5() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readStyleCal$4((InputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
