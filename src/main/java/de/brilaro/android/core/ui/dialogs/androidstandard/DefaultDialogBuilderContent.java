package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;

/**
 * Dialog around a view, of the Android standard look. The view scrolls vertically unless the
 * scroll view is disabled; enableScrollViewHorizontal lets it scroll both ways.
 */
public class DefaultDialogBuilderContent extends AbsDefaultBuilder<DialogBuilderContent, DialogContent> implements DialogBuilderContent {

    private View        mContent;
    private int         mGravity = Gravity.CENTER;
    private SizeSpec    mSizeSpec;
    private int         mContentPadding = -1;
    private de.brilaro.android.core.ui.dialogs.Dialog.ListenerOnBackButton mOnBack;
    private View        mAnchor;
    private LocToAnchor mLocToAnchor;
    private boolean     mScroll = true;
    private boolean     mScrollHorizontal;

    @Override
    public DialogBuilderContent setContent(View view) {
        mContent = view;
        return this;
    }

    @Override
    public DialogBuilderContent setContent(View view, int gravity) {
        mContent = view;
        mGravity = gravity;
        return this;
    }

    @Override
    public DialogBuilderContent setSizeSpec(SizeSpec spec) {
        mSizeSpec = spec;
        return this;
    }

    @Override
    public DialogBuilderContent setContentPadding(int padding) {
        mContentPadding = padding;
        return this;
    }

    @Override
    public DialogBuilderContent setBackButtonListener(de.brilaro.android.core.ui.dialogs.Dialog.ListenerOnBackButton listener) {
        mOnBack = listener;
        return this;
    }

    @Override
    public DialogBuilderContent setAnchor(View anchor, LocToAnchor location) {
        mAnchor = anchor;
        mLocToAnchor = location;
        return this;
    }

    @Override
    public DialogBuilderContent enableScrollViewHorizontal() {
        mScroll = true;
        mScrollHorizontal = true;
        return this;
    }

    @Override
    public DialogBuilderContent disableScrollView() {
        mScroll = false;
        return this;
    }

    @Override
    public DialogContent create() {
        FrameLayout frame = new FrameLayout(getContext());
        if (mContentPadding >= 0) {
            frame.setPadding(mContentPadding, mContentPadding, mContentPadding, mContentPadding);
        }
        if (mContent != null) {
            frame.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
        }
        View shown = frame;
        if (mScroll) {
            if (mScrollHorizontal) {
                HorizontalScrollView h = new HorizontalScrollView(getContext());
                h.addView(shown);
                shown = h;
            }
            ScrollView v = new ScrollView(getContext());
            v.addView(shown);
            shown = v;
        }
        AndroidDialog dialog = createAndroidDialog(mContent, shown);
        dialog.setSizeSpec(mSizeSpec);
        dialog.setAnchor(mAnchor, mLocToAnchor);
        dialog.setBackButtonListener(mOnBack);
        return dialog;
    }
}
