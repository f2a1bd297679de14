/*
 * Holds one OrderingDetailsResponse and, on apply, passes it with the given OutputStream to
 * ImplArticleProvider._lambda$null$11, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$15 implements ExceptionalFunction {
    private final OrderingDetailsResponse response;

    private ImplArticleProvider$$Lambda$15(OrderingDetailsResponse response) {
        this.response = response;
    }

    public static ExceptionalFunction lambdaFactory$(OrderingDetailsResponse response) {
        return new ImplArticleProvider$$Lambda$15(response);
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider._lambda$null$11(this.response, (OutputStream) o);
        } catch (Throwable throwable) {
            // Catching Throwable covers errors and checked exceptions alike; each one is rethrown
            // as the same object rather than wrapped in another exception.
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
