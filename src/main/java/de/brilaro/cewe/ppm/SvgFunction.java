/*
 * Wraps WDYPPM2OrderTxT.produceSVGLambda as an ExceptionalFunction over an InputStream argument,
 * sharing one stateless instance. Whatever the call throws, checked exceptions included, reaches
 * the caller unwrapped, because rethrow's generic cast is erased and it throws the original
 * throwable.
 */
package de.brilaro.cewe.ppm;

import java.io.InputStream;

import std.ExceptionalFunction;

final class SvgFunction
        implements ExceptionalFunction {
    private static final SvgFunction instance = new SvgFunction();

    private SvgFunction() {
    }

    public static ExceptionalFunction create() {
        return instance;
    }

    @Override
    public Object apply(final Object x1) {
        try {
            return WDYPPM2OrderTxT.produceSVGLambda(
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
