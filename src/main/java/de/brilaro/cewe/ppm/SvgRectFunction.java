/*
 * Wraps WDYPPM2OrderTxT.produceSVGRectLambda as an ExceptionalFunction that pairs a
 * FileOutputStream, fixed at creation, with the InputStream passed to apply. create builds a new
 * instance for each stream and neither opens nor closes it. Throwables from the call propagate
 * unwrapped through rethrow.
 */
package de.brilaro.cewe.ppm;

import java.io.FileOutputStream;
import java.io.InputStream;

import std.ExceptionalFunction;

final class SvgRectFunction
        implements ExceptionalFunction {
    private final FileOutputStream stream;

    private SvgRectFunction(final FileOutputStream stream) {
        this.stream = stream;
    }

    public static ExceptionalFunction create(final FileOutputStream stream) {
        return new SvgRectFunction(stream);
    }

    @Override
    public Object apply(final Object x1) {
        try {
            return WDYPPM2OrderTxT.produceSVGRectLambda(
                    this.stream, (InputStream) x1);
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
