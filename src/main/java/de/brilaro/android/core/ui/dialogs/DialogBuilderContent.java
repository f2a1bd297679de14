package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.view.View;

import de.brilaro.core.math.Vec2i;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds a dialog around a view.
 */
public interface DialogBuilderContent extends DialogBuilder<DialogBuilderContent, DialogContent> {

    /**
     * How big the dialog is: the window size for the screen size (a value of 0 or less wraps the
     * content) and bounds of the content (null: no bound).
     */
    interface SizeSpec {
        Vec2i getSpec(Context context, int screenWidth, int screenHeight);

        Integer getContentMinWidth();

        Integer getContentMinHeight();

        Integer getContentMaxWidth();

        Integer getContentMaxHeight();
    }

    /** The usual size specs. */
    final class SizeSpecDlg implements SizeSpec {
        private final float mWeightWidth;
        private Integer mMinWidth;
        private Integer mMinHeight;
        private Integer mMaxWidth;
        private Integer mMaxHeight;

        private SizeSpecDlg(float weightWidth) {
            mWeightWidth = weightWidth;
        }

        /** The given share (0..1) of the screen width. */
        public static SizeSpecDlg weightWidth(float weight) {
            return new SizeSpecDlg(weight);
        }

        /** Content at least this wide (pixels). */
        public static SizeSpecDlg contentMinWidth(int minWidth) {
            return new SizeSpecDlg(0).setContentMinWidth(minWidth);
        }

        /** Content at least this high (pixels). */
        public static SizeSpecDlg contentMinHeight(int minHeight) {
            SizeSpecDlg s = new SizeSpecDlg(0);
            s.mMinHeight = minHeight;
            return s;
        }

        /** Content at most this wide (pixels). */
        public static SizeSpecDlg contentMaxWidth(int maxWidth) {
            SizeSpecDlg s = new SizeSpecDlg(0);
            s.mMaxWidth = maxWidth;
            return s;
        }

        /** Content at most this wide and high (pixels). */
        public static SizeSpecDlg contentMaxWidthHeight(int maxWidth, int maxHeight) {
            SizeSpecDlg s = contentMaxWidth(maxWidth);
            s.mMaxHeight = maxHeight;
            return s;
        }

        public SizeSpecDlg setContentMinWidth(int minWidth) {
            mMinWidth = minWidth;
            return this;
        }

        @Override
        public Vec2i getSpec(Context context, int screenWidth, int screenHeight) {
            return new Vec2i(mWeightWidth > 0 ? Math.round(screenWidth * mWeightWidth) : 0, 0);
        }

        @Override
        public Integer getContentMinWidth() {
            return mMinWidth;
        }

        @Override
        public Integer getContentMinHeight() {
            return mMinHeight;
        }

        @Override
        public Integer getContentMaxWidth() {
            return mMaxWidth;
        }

        @Override
        public Integer getContentMaxHeight() {
            return mMaxHeight;
        }
    }

    DialogBuilderContent setContent(View view);

    DialogBuilderContent setContent(View view, int gravity);

    DialogBuilderContent setSizeSpec(SizeSpec spec);

    /** Padding around the content (pixels). */
    DialogBuilderContent setContentPadding(int padding);

    DialogBuilderContent setBackButtonListener(Dialog.ListenerOnBackButton listener);

    DialogBuilderContent setAnchor(View anchor, LocToAnchor location);

    DialogBuilderContent enableScrollViewHorizontal();

    DialogBuilderContent disableScrollView();

    DialogBuilderContent addButton(TextRes text, OnClickListener listener);

    DialogBuilderContent addButton(int textRes, OnClickListener listener);

    DialogBuilderContent addButton(CharSequence text, OnClickListener listener);

    DialogBuilderContent addButtonOk(OnClickListener listener);

    DialogBuilderContent addButtonCancel(OnClickListener listener);

    DialogBuilderContent setOnDismissListener(Dialog.ListenerOnDismiss<? extends Dialog> listener);
}
