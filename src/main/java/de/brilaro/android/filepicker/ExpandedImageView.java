package de.brilaro.android.filepicker;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.ViewImage2;
import std.datasource.abstractions.dao.Id;

/**
 * Shows a photo of a thumbnail big over the screen (dimmed around it) until it is closed by a
 * click, the back key or closeZoomedImage. An action button can be added on the zoomed photo.
 */
public class ExpandedImageView extends FrameLayout {

    private final ViewImage2  mImage;
    private final ImageButton mAction;

    public ExpandedImageView(UIController<?> controller) {
        super(controller.getContext());
        setBackgroundColor(0xcc000000);
        mImage = new ViewImage2(controller.getContext());
        int pad = UIProperties.GetMargin();
        mImage.setPadding(pad, pad, pad, pad);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAction = new ImageButton(controller.getContext());
        mAction.setImageResource(R.drawable.ic_arrow_back_white);
        mAction.setVisibility(GONE);
        addView(mAction, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setOnClickListener(v -> closeZoomedImage());
        setVisibility(GONE);
    }

    /** Zooms the photo of the entry (frame: a video frame index, -1 for none) from the thumbnail. */
    public void zoomImageFromThumb(View thumb, Id id, int frame) {
        if (thumb instanceof ViewImage2 && ((ViewImage2) thumb).getBitmap() != null) {
            mImage.setImage(((ViewImage2) thumb).getBitmap());
        }
        int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        mImage.load(SM.getDSP(), id, size);
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void closeZoomedImage() {
        setVisibility(GONE);
        mImage.destroy();
    }

    /** Closes the zoomed photo; true when one was shown. */
    public boolean onBackButtonPress() {
        if (getVisibility() != VISIBLE) {
            return false;
        }
        closeZoomedImage();
        return true;
    }

    public void setOnClickActionButton(OnClickListener listener) {
        mAction.setOnClickListener(listener);
        mAction.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
