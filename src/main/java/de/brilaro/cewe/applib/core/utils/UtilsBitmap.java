package de.brilaro.cewe.applib.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Bitmap helpers: tinting and decoding resources no bigger than needed.
 */
public final class UtilsBitmap {

    private UtilsBitmap() {
    }

    /**
     * Tints the (mutable) bitmap in place with the colour.
     */
    public static void tint(Bitmap bitmap, PorterDuff.Mode mode, int color) {
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setColorFilter(new PorterDuffColorFilter(color, mode));
        Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        bitmap.eraseColor(0);
        c.drawBitmap(copy, 0, 0, p);
        copy.recycle();
    }

    /**
     * Decodes the resource with the largest power-of-two sample size that keeps it at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= reqWidth && o.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, o);
    }
}
