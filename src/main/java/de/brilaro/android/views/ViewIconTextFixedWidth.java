package de.brilaro.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A button of a menu bar: an icon above a text, in a fixed width.
 */
public class ViewIconTextFixedWidth extends LinearLayout {

    private final int      mWidth;
    private final TextView mText;

    public ViewIconTextFixedWidth(Context context, int iconRes, int textRes, int width) {
        super(context);
        mWidth = width;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        addView(icon, new LayoutParams(UIProperties.dipToPix(32), UIProperties.dipToPix(32)));
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        mText.setMaxLines(2);
        mText.setText(textRes);
        addView(mText);
        setClickable(true);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setText(int textRes) {
        mText.setText(textRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
