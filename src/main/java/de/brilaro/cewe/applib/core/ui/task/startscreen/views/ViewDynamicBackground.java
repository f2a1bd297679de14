package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.Interrupt;

/**
 * A layout whose background is a vertical gradient made from an image's colours: the average
 * colour of its top half above that of its bottom half.
 */
public class ViewDynamicBackground extends RelativeLayout {
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public ViewDynamicBackground(Context context) {
        super(context);
    }

    /**
     * Computes the gradient on the calling thread and sets it on the main thread.
     */
    public void setBackgroundGradientAsync(IBitmap bitmap) throws InterruptedException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int top = average(bitmap, 0, h / 2 + h % 2);
        int bottom = average(bitmap, h / 2, h);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        mMain.post(() -> setBackground(gradient));
    }

    private static int average(IBitmap bitmap, int fromY, int toY) throws InterruptedException {
        int w = bitmap.getWidth();
        int stepX = Math.max(1, w / 32);
        int stepY = Math.max(1, (toY - fromY) / 32);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = fromY; y < toY; y += stepY) {
            Interrupt.check();
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        if (n == 0) {
            return Color.TRANSPARENT;
        }
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
