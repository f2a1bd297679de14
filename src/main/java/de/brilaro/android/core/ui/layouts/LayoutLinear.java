package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout of the framework.
 */
public class LayoutLinear extends LinearLayout {

    public LayoutLinear(Context context) {
        super(context);
    }

    public LayoutLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
