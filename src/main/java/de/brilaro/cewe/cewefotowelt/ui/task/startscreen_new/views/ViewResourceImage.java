package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;

/**
 * An image of the app's resources; it may be set from any thread.
 */
public class ViewResourceImage extends ImageView {
    public ViewResourceImage(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public ViewResourceImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    @Override
    public void setImageResource(int resId) {
        main.run(() -> super.setImageResource(resId));
    }
}
