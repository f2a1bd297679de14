/*
 * Renders an image element at a resolution sized to its on-canvas size. render reads the inner
 * image matrix into the shared mTmpMatrixValues, derives a target pixel size from the original
 * dimensions, loads a bitmap fitting that size, applies any effects to it, and hands it to
 * drawBitmap. drawBitmap rescales the matrix so the smaller loaded bitmap covers the original
 * image area. Every loaded bitmap is destroyed after use.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.filter.FilterStack;

import de.brilaro.cewe.render.model.RImage;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;

/**
 * Renders an image element with its inner image matrix and applies its effects, if any.
 */
public class RE_ImageProduction extends AbsRenderElementProduction<RImage> {

    /**
     * Holds the inner image matrix values from render; drawBitmap reads the translation entries 2
     * and 5 from here, so it must run after render has filled it.
     */
    private float[] mTmpMatrixValues = new float[9];

    private IGraphics mContext;
    private final DataSourcePool mPool;

    public RE_ImageProduction(IGraphics context, RImage object, DataSourcePool pool, IBitmap image) {
        super(context, object);
        mContext = context;
        mPool = pool;
    }

    @Override
    public void render(ICanvas canvas, float scaleFactor) throws Exception {
        RImage rImage = getObject();

        IMatrix matrix = createMatrix();
        rImage.getInnerImageMatrix(mTmpMatrixValues);
        matrix.setValues(mTmpMatrixValues);


        Dimension dim = UtilBitmap.decodeInfo(mContext, mPool, rImage.getFile()).assertOk().get().getRotatedSize();
        // mapRadius(1) gives the matrix's average scale, and 1.3 adds headroom, so the loaded
        // bitmap is somewhat larger than the drawn size.
        float matrixScale = matrix.mapRadius(1f);

        float factor = matrixScale * 1.3f;

        // For a 4000x3000 image, scaleFactor 0.1 and matrix scale 0.5, factor is 0.65 and the
        // target is 260x195 pixels.
        int minWidth = (int) (dim.getWidth() * scaleFactor * factor);
        int minHeight = (int) (dim.getHeight() * scaleFactor * factor);

        // A target that truncates to zero pixels in either direction draws nothing.
        if (minWidth == 0 || minHeight == 0) {
            return;
        }
        BitmapLookAndFeel<?> bitmapLookAndFeel = BitmapLookAndFeelFactory.
                fitInside(mContext, minWidth, minHeight);




        final BitmapLookAndFeel.AdvancedBitmapResult res = bitmapLookAndFeel.execute(mPool, getObject().getFile(), null, BitmapLookAndFeel.LoadFlag.NotSloppy, BitmapLookAndFeel.LoadFlag.UseThumbnails);
        // Low-resolution fallback results are drawn like a full load; any other state ends in an
        // IOException carrying the first decoder error, if there is one.
        switch (res.getState()) {
            case SloppyLowResThumb:
            case SloppyLowResOriginal:
            case Ok:
                //image is loaded, if there are effects now execute them

                if (rImage.getEffects() != null && rImage.getEffects().size() > 0) {
                    //render effects with full quality,

                    BitmapLookAndFeel.AdvancedBitmapResult fullres;
                    // A rotated load of the same file is required to be Ok before effects run;
                    // that bitmap is only destroyed here, and the effects are run on the fitted
                    // bitmap from res.
                    fullres = BitmapLookAndFeelFactory.rotate(mContext).execute(mPool, getObject().getFile(), null,BitmapLookAndFeel.LoadFlag.NotSloppy, BitmapLookAndFeel.LoadFlag.UseThumbnails);
                    switch (fullres.getState()) {
                        case Ok:
                            try {
                            Result
                                    <DTO, DSErr> rootOpt2 = DS.get(mPool, getObject().getFile());
                            if(rootOpt2.isOk()){
                                // The filter stack is built only when the file's data object can
                                // be fetched from the pool; otherwise the effects are skipped
                                // silently.
                                FilterStack stack = FilterStack.createWithOrigin(mPool, rootOpt2.get());
                                try {
                                    stack.run(rImage.getEffects(), res.getBitmap().get());
                                } finally {
                                    stack.destroy();
                                }
                            }
                            } finally {
                                fullres.getBitmap().get().destroy();
                            }
                            break;
                        default:

                            throw new IOException("not able to load imagedata from " + (fullres.getDecoderError().size() > 0 ? fullres.getDecoderError().get(0) : "") + fullres.getState(), fullres.getDecoderError().size() > 0 ? fullres.getDecoderError().get(0).asException() : null);
                    }

                }

                try {
                    drawBitmap(canvas,dim, res.getBitmap().get(), matrix, scaleFactor);
                } catch (Exception e) {
                    throw e;
                } finally {
                    res.getBitmap().get().destroy();
                }

                break;
            default:
                throw new IOException("not able to load imagedata from " + (res.getDecoderError().size() > 0 ? res.getDecoderError().get(0) : "") + res.getState(), res.getDecoderError().size() > 0 ? res.getDecoderError().get(0).asException() : null);
        }
    }


    private void drawBitmap(ICanvas canvas,Dimension physicalDimension, IBitmap image, IMatrix matrix, float scaleFactor) throws IOException {
        RImage rImage = getObject();

        if (matrix == null) {
            matrix = createMatrix();
            rImage.getInnerImageMatrix(mTmpMatrixValues);
            matrix.setValues(mTmpMatrixValues);
        }
        // Ratio of original width to loaded width, e.g. 4000/260 ≈ 15.4, so each loaded pixel
        // covers the area of the original pixels it replaced.
        double scale = ((double) physicalDimension.getWidth()) / ((double) image.getWidth());
        float bufferTX = mTmpMatrixValues[2] * scaleFactor;
        float bufferTY = mTmpMatrixValues[5] * scaleFactor;
        // The translation is taken out, the rest is scaled by ratio times scaleFactor, and the
        // translation is added back scaled by scaleFactor only, so the bitmap-size ratio does not
        // shift the image position.
        matrix.postTranslate(-mTmpMatrixValues[2], -mTmpMatrixValues[5]);
        matrix.postScale((float) (scale * scaleFactor), (float) (scale * scaleFactor));
        matrix.postTranslate(bufferTX, bufferTY);
        canvas.drawBitmap(image, matrix, createPaint());
    }


    @Override
    public void destroy() {
        super.destroy();
    }
}
