package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A framed panel with a caption above its content.
 */
public class ViewPanelBevel extends LinearLayout {

    private final TextView mCaption;
    private final Paint    mFrame = new Paint();

    public ViewPanelBevel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        int p = UIProperties.GetPadding();
        setPadding(p, p, p, p);
        mCaption = new TextView(context);
        super.addView(mCaption, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setStrokeWidth(2);
        mFrame.setColor(Color.GRAY);
    }

    public void setCaption(CharSequence caption) {
        mCaption.setText(caption);
    }

    public void setCaptionColor(int color) {
        mCaption.setTextColor(color);
    }

    public void setCaptionSize(float px) {
        mCaption.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setBevelColor(int color) {
        mFrame.setColor(color);
        invalidate();
    }

    @Override
    public void addView(View child) {
        super.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mFrame);
    }
}
