package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.io.IOException;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;

/**
 * How a production background is placed in its area: stretched, centered keeping its ratio
 * (CENTER fits inside, CENTER2 fills), or tiled.
 */
public enum BackgroundAlignment {
    STRETCH, CENTER, CENTER2, CROP_CENTER_SINGLE_PAGE, LEFT, RIGHT, TILE;

    /**
     * The image matrix (background pixels to area units) that places the area's background this
     * way. LEFT and RIGHT show the left or right half of a background spanning both pages of a
     * spread (the image fills twice the area's width); TILE keeps the image's pixel size.
     */
    public float[] getInnerMatrix(DataSourcePool pool, AreaProductionBackground background) throws IOException {
        Result<Dimension, ?> r = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, background.getBackground(),
                VFS.getCache(), false);
        if (r.hasErr()) {
            throw new IOException("no size of background " + background.getBackground() + ": " + r.getErr());
        }
        float iw = r.get().getWidth(), ih = r.get().getHeight();
        Area a = background.getArea();
        float aw = a.getWidth(), ah = a.getHeight();
        float sx, sy, tx = 0, ty = 0;
        switch (this) {
            case STRETCH:
                sx = aw / iw;
                sy = ah / ih;
                break;
            case CENTER:
                sx = sy = Math.min(aw / iw, ah / ih);
                tx = (aw - iw * sx) / 2f;
                ty = (ah - ih * sy) / 2f;
                break;
            case LEFT:
            case RIGHT:
                sx = sy = Math.max(2 * aw / iw, ah / ih);
                ty = (ah - ih * sy) / 2f;
                tx = (2 * aw - iw * sx) / 2f - (this == RIGHT ? aw : 0);
                break;
            case TILE:
                sx = sy = 1;
                break;
            default:
                sx = sy = Math.max(aw / iw, ah / ih);
                tx = (aw - iw * sx) / 2f;
                ty = (ah - ih * sy) / 2f;
                break;
        }
        return new float[]{sx, 0, tx, 0, sy, ty, 0, 0, 1};
    }
}
