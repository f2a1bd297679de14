/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readPricelist$7 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$8 implements ExceptionalFunction {
    private static final ImplArticleProvider$EntityCache$$Lambda$8 instance = new ImplArticleProvider$EntityCache$$Lambda$8();

    private ImplArticleProvider$EntityCache$$Lambda$8() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readPricelist$7((InputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Because T is erased, this cast is never checked and the original throwable leaves with
        // its own type; the declared RuntimeException return only satisfies the throw in apply.
        throw (T) throwable;
    }
}
