/*
 * Binds an owner, a canvas and an area to WDYPPM2OrderTxT.produceAreaBorderStrokeLambda so it can
 * serve as a one-argument Function. Each create call builds a new instance holding those three
 * values. apply casts its argument to BorderColorStroke.BorderSettingsColorStroke, so any other
 * argument type fails with a ClassCastException, and returns the call's result.
 */
package de.brilaro.cewe.ppm;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

import std.Function;

final class AreaBorderStrokeFunction
        implements Function {
    private final WDYPPM2OrderTxT owner;
    private final ICanvas         canvas;
    private final Area            area;

    private AreaBorderStrokeFunction(final WDYPPM2OrderTxT owner,
                                     final ICanvas canvas,
                                     final Area area) {
        this.owner = owner;
        this.canvas = canvas;
        this.area = area;
    }

    public static Function create(final WDYPPM2OrderTxT owner,
                                  final ICanvas canvas,
                                  final Area area) {
        return new AreaBorderStrokeFunction(owner, canvas,
                area);
    }

    @Override
    public Object apply(final Object x1) {
        return WDYPPM2OrderTxT.produceAreaBorderStrokeLambda(
                this.owner, this.canvas,
                this.area, (BorderColorStroke.BorderSettingsColorStroke) x1);
    }
}
