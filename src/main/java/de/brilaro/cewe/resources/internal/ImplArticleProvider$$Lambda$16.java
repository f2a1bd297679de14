/*
 * Holds one PricelistResponse and, on apply, passes it with the given OutputStream to
 * ImplArticleProvider._lambda$null$1, returning that method's result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.PricelistResponse;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$16 implements ExceptionalFunction {
    private final PricelistResponse response;

    private ImplArticleProvider$$Lambda$16(PricelistResponse response) {
        this.response = response;
    }

    public static ExceptionalFunction lambdaFactory$(PricelistResponse response) {
        return new ImplArticleProvider$$Lambda$16(response);
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider._lambda$null$1(this.response, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // No cast check happens at run time because T is erased, so the throwable keeps its real
        // type; declaring a RuntimeException return lets apply end with throw.
        throw (T) throwable;
    }
}
