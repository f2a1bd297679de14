/*
 * Adapts WDYPPM2OrderTxT.produceAlphaMaskLambda to the ExceptionalFunction interface. apply casts
 * its argument to an InputStream and returns the call's result. create always hands out one
 * shared, stateless instance, and any throwable from the call propagates unchanged through
 * rethrow.
 */
package de.brilaro.cewe.ppm;

import java.io.InputStream;

import std.ExceptionalFunction;

final class AlphaMaskFunction
        implements ExceptionalFunction {
    private static final AlphaMaskFunction instance = new AlphaMaskFunction();

    private AlphaMaskFunction() {
    }

    public static ExceptionalFunction create() {
        return instance;
    }

    @Override
    public Object apply(final Object x1) {
        try {
            return WDYPPM2OrderTxT.produceAlphaMaskLambda(
                    (InputStream) x1);
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable without it being checked by the compiler
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable t) throws T {
        throw (T) t;
    }
}
