package de.brilaro.android.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws bitmaps stretched into a target rectangle.
 */
public class Tileable {

    private Tileable() {
    }

    /** Stretches the whole bitmap horizontally and vertically into (l, t, r, b). */
    public static void stretchHorStretchVer(Bitmap bmp, Canvas c, int l, int t, int r, int b, Paint paint) {
        c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(l, t, r, b), paint);
    }
}
