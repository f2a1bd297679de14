/*
 * Stateless function that casts its argument to InputStream and returns what
 * ImplArticleProvider.EntityCache._lambda$readStylePB$3 produces from it.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$4 implements ExceptionalFunction {
    private static final ImplArticleProvider$EntityCache$$Lambda$4 instance = new ImplArticleProvider$EntityCache$$Lambda$4();

    private ImplArticleProvider$EntityCache$$Lambda$4() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider.EntityCache._lambda$readStylePB$3((InputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is erased at run time, so this cast does no check and the throwable keeps its real
        // type; the RuntimeException return only lets apply end with throw.
        throw (T) throwable;
    }
}
