package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;

/**
 * The teaser at the top of a product page: a large product image with an optional brand flag on
 * it and a footer below. A tap on the image brings the page's choices into view.
 */
public class ViewTeaser extends FrameLayout implements IAsyncLoader {
    private final ViewResourceImage mImage;
    private final ImageView mBrandFlag;
    private final FrameLayout mFooterFrame;
    private IParentScrollController mParentScrollController;

    public ViewTeaser(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout imageFrame = new FrameLayout(context);
        column.addView(imageFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(200)));
        mImage = new ViewResourceImage(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageFrame.addView(mImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBrandFlag = new ImageView(context);
        mBrandFlag.setVisibility(GONE);
        int margin = UIProperties.dipToPix(8);
        LayoutParams flagParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(40), Gravity.BOTTOM | Gravity.LEFT);
        flagParams.setMargins(margin, margin, margin, margin);
        imageFrame.addView(mBrandFlag, flagParams);
        mFooterFrame = new FrameLayout(context);
        column.addView(mFooterFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mImage.setOnClickListener(v -> {
            if (mParentScrollController != null) {
                mParentScrollController.scrollToChoices();
            }
        });
    }

    /**
     * The teaser is built in its constructor, so it is always loaded.
     */
    @Override
    public void isLoaded() {
    }

    public ImageView getImage() {
        return mImage;
    }

    public void setImage(int drawableRes) {
        mImage.setImageResource(drawableRes);
    }

    public void setImageBrandFlag(Drawable brandFlag) {
        main.run(() -> {
            mBrandFlag.setImageDrawable(brandFlag);
            mBrandFlag.setVisibility(brandFlag == null ? GONE : VISIBLE);
        });
    }

    public void setFooter(View footer) {
        main.run(() -> {
            mFooterFrame.removeAllViews();
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            mFooterFrame.addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        });
    }

    public void setFooterDefaultPadding() {
        int padding = UIProperties.dipToPix(12);
        mFooterFrame.setPadding(padding, padding, padding, padding);
    }

    public void setParentScrollToController(IParentScrollController controller) {
        mParentScrollController = controller;
    }
}
