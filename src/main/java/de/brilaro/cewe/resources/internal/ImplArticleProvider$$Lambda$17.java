/*
 * Holds one OrderingDetailsResponse and, on apply, passes it with the given OutputStream to
 * ImplArticleProvider._lambda$null$2 and returns the result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$17 implements ExceptionalFunction {
    /**
     * Final and set once in the constructor, so every apply on this instance works from the same
     * response.
     */
    private final OrderingDetailsResponse response;

    private ImplArticleProvider$$Lambda$17(OrderingDetailsResponse response) {
        this.response = response;
    }

    public static ExceptionalFunction lambdaFactory$(OrderingDetailsResponse response) {
        return new ImplArticleProvider$$Lambda$17(response);
    }

    @Override
    public Object apply(Object o) {
        try {
            // A ClassCastException from this cast is caught and rethrown just like any failure of
            // the target method.
            return ImplArticleProvider._lambda$null$2(this.response, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
