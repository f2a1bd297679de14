package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;

/**
 * The tile of a product on the start page: the product image with either its brand flag or its
 * title below. The setters may be called from any thread.
 */
public class ViewTileProduct extends LinearLayout {
    private final ViewResourceImage mImage;
    private final ViewResourceImage mBrandFlag;
    private final TextView mTitle;

    public ViewTileProduct(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = UIProperties.dipToPix(8);
        setPadding(padding, padding, padding, padding);
        mImage = new ViewResourceImage(context);
        addView(mImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(140)));
        FrameLayout bottom = new FrameLayout(context);
        addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTextColor(Color.DKGRAY);
        mTitle.setGravity(Gravity.CENTER);
        bottom.addView(mTitle);
        mBrandFlag = new ViewResourceImage(context);
        mBrandFlag.setVisibility(GONE);
        bottom.addView(mBrandFlag, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(32), Gravity.CENTER));
    }

    public void setImage(int drawableRes) {
        mImage.setImageResource(drawableRes);
    }

    public void setTitle(String title) {
        main.run(() -> {
            mTitle.setText(title);
            mTitle.setVisibility(VISIBLE);
            mBrandFlag.setVisibility(GONE);
        });
    }

    public void setBrandFlag(int drawableRes) {
        mBrandFlag.setImageResource(drawableRes);
        main.run(() -> {
            mBrandFlag.setVisibility(VISIBLE);
            mTitle.setVisibility(GONE);
        });
    }
}
