package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds a dialog around a view.
 */
public interface DialogBuilderContent extends DialogBuilder<DialogBuilderContent, DialogContent> {

    /** How big the dialog window is. */
    final class SizeSpecDlg {
        final float mWeightWidth;
        final int   mMinWidth;
        final int   mMinHeight;

        private SizeSpecDlg(float weightWidth, int minWidth, int minHeight) {
            mWeightWidth = weightWidth;
            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        /** The given share (0..1) of the screen width. */
        public static SizeSpecDlg weightWidth(float weight) {
            return new SizeSpecDlg(weight, 0, 0);
        }

        /** At least this width in pixels. */
        public static SizeSpecDlg contentMinWidth(int minWidth) {
            return new SizeSpecDlg(0, minWidth, 0);
        }

        /** At least this height in pixels. */
        public static SizeSpecDlg contentMinHeight(int minHeight) {
            return new SizeSpecDlg(0, 0, minHeight);
        }

        public float getWeightWidth() {
            return mWeightWidth;
        }

        public int getMinWidth() {
            return mMinWidth;
        }

        public int getMinHeight() {
            return mMinHeight;
        }
    }

    DialogBuilderContent setContent(View view);

    DialogBuilderContent setContent(View view, int gravity);

    DialogBuilderContent setSizeSpec(SizeSpecDlg spec);

    DialogBuilderContent setAnchor(View anchor, LocToAnchor location);

    DialogBuilderContent enableScrollViewHorizontal();

    DialogBuilderContent disableScrollView();

    DialogBuilderContent addButton(TextRes text, OnClickListener listener);

    DialogBuilderContent addButton(int textRes, OnClickListener listener);

    DialogBuilderContent addButtonOk(OnClickListener listener);

    DialogBuilderContent addButtonCancel(OnClickListener listener);

    DialogBuilderContent setOnDismissListener(Dialog.OnDismissListener listener);
}
