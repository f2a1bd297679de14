/*
 * Binds a TxTVideo to WDYPPM2OrderTxT.produceVideoAsQRCodeLambda. apply casts its argument to DTO
 * and returns the call's result, and each create call makes a new instance.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.ordertxt.model.TxTVideo;

import std.Function;
import std.datasource.DTO;

final class VideoQrCodeFunction
        implements Function {
    private final TxTVideo video;

    private VideoQrCodeFunction(final TxTVideo video) {
        this.video = video;
    }

    public static Function create(final TxTVideo video) {
        return new VideoQrCodeFunction(video);
    }

    @Override
    public Object apply(final Object x1) {
        return WDYPPM2OrderTxT.produceVideoAsQRCodeLambda(
                this.video,
                (DTO) x1);
    }
}
