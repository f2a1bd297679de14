package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.core.concurrent.Interrupt;

/**
 * Decodes a key visual (a drawable resource) at a raster size.
 */
public class KeyVisualGenerator {
    private final int mDrawableRes;

    public KeyVisualGenerator(int drawableRes) {
        mDrawableRes = drawableRes;
    }

    /**
     * The key visual scaled to fit inside width x height, keeping its aspect ratio.
     */
    public Bitmap loadBitmap(Context context, int width, int height) throws DecodingException, InterruptedException {
        Interrupt.check();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), mDrawableRes);
        if (bitmap == null) {
            throw new DecodingException("key visual " + mDrawableRes + " cannot be decoded");
        }
        Interrupt.check();
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
