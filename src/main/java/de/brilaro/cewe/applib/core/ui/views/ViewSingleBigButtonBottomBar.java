package de.brilaro.cewe.applib.core.ui.views;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A bar at the bottom with one big button (hidden until shown).
 */
public class ViewSingleBigButtonBottomBar extends FrameLayout {

    private final Button mButton;

    public ViewSingleBigButtonBottomBar(UIController<?> controller) {
        this(controller, 0);
    }

    /**
     * @param sideMargin the space left and right of the button
     */
    public ViewSingleBigButtonBottomBar(UIController<?> controller, int sideMargin) {
        super(controller.getContext());
        mButton = new Button(controller.getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int m = UIProperties.GetMargin();
        lp.setMargins(sideMargin + m, m, sideMargin + m, m);
        addView(mButton, lp);
        setVisibility(GONE);
    }

    public void setText(CharSequence text) {
        mButton.setText(text);
    }

    public void setBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setOnClickActionButton(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
