/*
 * Adapts WDYPPM2OrderTxT.transferMetaDataLambda to a one-argument ExceptionalFunction. The owner
 * and the file are bound at creation, and apply supplies the InputStream argument. Each create
 * call returns a new instance.
 */
package de.brilaro.cewe.ppm;

import java.io.File;
import java.io.InputStream;

import std.ExceptionalFunction;

final class TransferMetaDataFunction
        implements ExceptionalFunction {
    private final WDYPPM2OrderTxT owner;
    private final File            file;

    private TransferMetaDataFunction(final WDYPPM2OrderTxT owner, final File file) {
        this.owner = owner;
        this.file = file;
    }

    public static ExceptionalFunction create(final WDYPPM2OrderTxT owner,
                                             final File file) {
        return new TransferMetaDataFunction(owner, file);
    }

    @Override
    public Object apply(final Object x1) {
        try {
            return WDYPPM2OrderTxT.transferMetaDataLambda(this.owner,
                    this.file, (InputStream) x1);
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable without it being checked by the compiler
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable t) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not, is
        // thrown as it is. The RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) t;
    }
}
