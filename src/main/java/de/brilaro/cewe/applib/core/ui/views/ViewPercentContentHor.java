package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Centres a content view horizontally and gives it a share of the width (in landscape and in
 * portrait each its own).
 */
public class ViewPercentContentHor extends FrameLayout {
    public static class ContentParams {
        public float widthPercentLandscape = 1f;
        public float widthPercentPortrait = 1f;
    }

    private final View mContent;
    private final ContentParams mParams;

    public ViewPercentContentHor(Context context, View content, ContentParams params) {
        super(context);
        mContent = content;
        mParams = params;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float percent = landscape ? mParams.widthPercentLandscape : mParams.widthPercentPortrait;
        int contentWidth = Math.round(width * Math.max(0f, Math.min(1f, percent)));
        LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
        lp.width = contentWidth;
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
