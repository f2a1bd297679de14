/*
 * Holds one Transfer and, on apply, passes it with the given OutputStream to
 * ImplArticleProvider._lambda$insertTransfers$15, returning that method's result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.Transfer;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$12 implements ExceptionalFunction {
    private final Transfer transfer;

    private ImplArticleProvider$$Lambda$12(Transfer transfer) {
        this.transfer = transfer;
    }

    /**
     * Instances come only from this factory because the constructor is private; each call yields a
     * new instance bound to the given Transfer for all its applies.
     */
    public static ExceptionalFunction lambdaFactory$(Transfer transfer) {
        return new ImplArticleProvider$$Lambda$12(transfer);
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider._lambda$insertTransfers$15(this.transfer, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
