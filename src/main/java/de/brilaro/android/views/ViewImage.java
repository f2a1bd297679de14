package de.brilaro.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.brilaro.wdg.android.AndroidBitmap;

/**
 * An image view showing a bitmap of the graphics library or a drawable, fitted inside.
 */
public class ViewImage extends ImageView {

    public ViewImage(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public void setBitmap(AndroidBitmap bitmap) {
        setImageBitmap(bitmap == null ? null : bitmap.unwrap());
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
