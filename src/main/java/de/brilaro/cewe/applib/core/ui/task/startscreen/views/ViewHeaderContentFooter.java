package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame that holds one content view filling it.
 */
public class ViewHeaderContentFooter extends FrameLayout {
    public ViewHeaderContentFooter(Context context) {
        super(context);
    }

    public void setContent(View content) {
        removeAllViews();
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
