package de.brilaro.android.views.scrollviews;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The ScrollView of the framework.
 */
public class FixedScrollView extends ScrollView {

    public FixedScrollView(Context context) {
        super(context);
    }
}
