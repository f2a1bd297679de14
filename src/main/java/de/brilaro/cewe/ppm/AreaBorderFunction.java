/*
 * Exposes WDYPPM2OrderTxT.produceAreaBorderLambda as a Function through one shared, stateless
 * instance, passing the argument on uncast.
 */
package de.brilaro.cewe.ppm;

import std.Function;

final class AreaBorderFunction
        implements Function {
    private static final AreaBorderFunction instance = new AreaBorderFunction();

    private AreaBorderFunction() {
    }

    public static Function create() {
        return instance;
    }

    @Override
    public Object apply(final Object x1) {
        return WDYPPM2OrderTxT.produceAreaBorderLambda(
                x1);
    }
}
