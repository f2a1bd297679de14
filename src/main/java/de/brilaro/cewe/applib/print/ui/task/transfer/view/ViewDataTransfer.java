/*
 * An abstract vertical LinearLayout that shows transfer progress. It stacks a centered information
 * text, an image that fills the remaining height, and a horizontal progress bar. Subclasses only
 * set the information text. The constructor reads the background color, builds the children, and
 * then applies padding and margins based on orientation. The getters give the controlling UI state
 * access to the children and to the abort dialog.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer.view;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.view.dialog.AbortTransferDialog;

/**
 * Base view showing the progress of a photo transfer.
 */
public abstract class ViewDataTransfer extends LinearLayout {

    protected ProgressBar mProgress;

    protected TextView mTvInformation;

    protected ViewImage2 mVi2ActUpDownloadImage;

    protected UIController mController;

    /**
     * Read once in the constructor and used for the layout background, the image's loading color
     * and the image's fill color.
     */
    private int mBackgroundColor;

    private AbortTransferDialog mAbortDialog;

    public ProgressBar getProgressBar() {
        return mProgress;
    }

    public ViewImage2 getViewImage() {
        return mVi2ActUpDownloadImage;
    }

    public TextView getInformation() {
        return mTvInformation;
    }

    public AbortTransferDialog getAbortDialog()
    {
        return mAbortDialog;
    }

    public ViewDataTransfer(UIController controller)
    {
        super(controller.getContext());
        mController = controller;
        mAbortDialog = new AbortTransferDialog(controller.getContext());
        // Must be read before createGUI, which passes it to the image view.
        mBackgroundColor = mController.getContext().getResources().getColor(R.color.light_background);
        createGUI();
        // Must follow createGUI: the margins are written into the layout params that addView
        // attached to each child.
        arrangeLayoutAccordingToOrientation();
    }

    private void createGUI() {
        setOrientation(LinearLayout.VERTICAL);

        // Create layout params
        LinearLayout.LayoutParams layoutWrapHorzParams =
                new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        // Weight 1 against the weight 0 of the wrap params lets the image take all height the text
        // and progress bar leave over.
        LinearLayout.LayoutParams layoutFillParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // Set this background color
        setBackgroundColor(mBackgroundColor);

        // Build text info
        mTvInformation = new TextView(mController.getContext());
        mTvInformation.setGravity(Gravity.CENTER);
        mTvInformation.setTextSize(UIProperties.pixToDip(55));
        mTvInformation.setTextColor(mController.getContext().getResources().
                getColor(R.color.photodesk_text_color));

        // Adding with LinearLayout params gives each child MarginLayoutParams, which setMargin
        // needs in order to apply anything.
        addView(mTvInformation, layoutWrapHorzParams);

        // Build image
        mVi2ActUpDownloadImage = new ViewImage2(mController.getContext());
        mVi2ActUpDownloadImage.setLoadingColor(mBackgroundColor);
        mVi2ActUpDownloadImage.setScaleTypeFitInsideAndFill(mBackgroundColor);
        addView(mVi2ActUpDownloadImage, layoutFillParams);
        // Build progress bar
        mProgress = new ProgressBar(mController.getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        addView(mProgress, layoutWrapHorzParams);
    }

    /**
     * Will be called after view creation.
     */
    private void arrangeLayoutAccordingToOrientation() {
        // Set nice padding
        int marginWidth, padding;

        // Portrait uses the controller's width and other orientations its height; for a width of
        // 720, the margin is 30 and the padding 60.
        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            marginWidth = mController.getWidth() / 24;
            padding = mController.getWidth() / 12;
        }
        else {
            marginWidth = mController.getHeight() / 24;
            padding = mController.getHeight() / 12;
        }

        // Bottom padding is 0, so the progress bar's bottom margin alone spaces it from the edge.
        setPadding(padding, padding, padding, 0);

        // Add margins to all member views
        setMargins(0, 0, 0, marginWidth, mTvInformation, mVi2ActUpDownloadImage, mProgress);
    }


    /**
     * Gives every view the same four margins; an empty list changes nothing.
     */
    public static void setMargins(int left, int top, int right, int bottom, View... ofViews) {
        for (View view : ofViews) {
            setMargin(view, left, top, right, bottom);
        }
    }


    public static void setMargin(View ofView, int left, int top, int right, int bottom) {
        // A view whose params do not support margins is skipped without error.
        if (ofView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    ofView.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            ofView.requestLayout();
        }
    }
}
