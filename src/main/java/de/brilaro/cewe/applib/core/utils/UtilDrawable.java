package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawables in a given size and drawing clipped to a mask.
 */
public final class UtilDrawable {

    private UtilDrawable() {
    }

    /**
     * @return the drawable resource drawn into a square of size pixels
     */
    public static Drawable getSizedDrawable(Context context, int drawableRes, int size) {
        Drawable d = context.getResources().getDrawable(drawableRes);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        d.setBounds(0, 0, size, size);
        d.draw(c);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Draws what the renderer draws onto the canvas, kept only where the mask drawable is opaque (all of it without mask).
     */
    public static void drawClippedToMask(int width, int height, Drawable mask, Canvas canvas, Runnable renderer) {
        if (mask == null || width <= 0 || height <= 0) {
            renderer.run();
            return;
        }
        int layer = canvas.saveLayer(0, 0, width, height, null);
        renderer.run();
        Bitmap maskBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(maskBmp);
        mask.setBounds(0, 0, width, height);
        mask.draw(mc);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBmp, 0, 0, p);
        canvas.restoreToCount(layer);
        maskBmp.recycle();
    }
}
