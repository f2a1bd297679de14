/*
 * Shows a dialog that lets the user choose between showing all backgrounds or only some, using two
 * radio buttons in a small content view. show() presets the buttons from isShowAll. The OK button
 * reads the current state back and passes it to the callback before dismissing.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;

public class BackgroundBarFilterDialog {
    /**
     * onChoice may be null; the dialog still shows and OK just closes it. Cancelling, which
     * setCancelable allows, skips the callback, so the caller keeps its previous setting.
     */
    public static void show(Context ctx, boolean isShowAll, final OnChoice onChoice){
        final ContentView cv = new ContentView(ctx);
        cv.setShowAll(isShowAll);
        // The padding is four times the defaultPadding dimension, applied equally on all four
        // sides.
        int p = 4*ctx.getResources().getDimensionPixelSize(R.dimen.defaultPadding);
        cv.setPadding(p, p, p, p);
        Dlg.buildContent(ctx)
                .setTitle(R.string.backgrounds)
                .setContent(cv)
                .addButtonOk(new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        if (onChoice != null) {
                            onChoice.onChoice(cv.isShowAll());
                        }
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    static class ContentView extends FrameLayout {

        @BindView(R.id.uis_contact_book_clause1)
        RadioButton mShowSome;

        @BindView(R.id.uis_contact_book_clause2)
        RadioButton mShowAll;

        View mMainLayout;

        /**
         * The layout is inflated straight into this frame before binding, so the radio button
         * fields can be found by id.
         */
        public ContentView(Context context) {
            super(context);
            mMainLayout = LayoutInflater.from(context).inflate(R.layout.background_filter_view, this, true);
            ButterKnife.bind(this);
        }

        @OnClick(R.id.uis_contact_book_clause1)
        protected void onClickShowSome() {
            setShowAll(false);
        }

        @OnClick(R.id.uis_contact_book_clause2)
        protected void onClickShowAll() {
            setShowAll(true);
        }

        /**
         * Sets both buttons so exactly one is checked. The click handlers call this too, so the
         * pair behaves as a single choice however the layout groups them.
         */
        public void setShowAll(boolean bool) {
            mShowAll.setChecked(bool);
            mShowSome.setChecked(!bool);
        }

        /**
         * Reads only mShowAll, which setShowAll always keeps as the inverse of mShowSome.
         */
        public boolean isShowAll() {
            return mShowAll.isChecked();
        }
    }

    public interface OnChoice {
        /**
         * This is called after the dialog is done with two possible results:
         * @param showAll true if all backgrounds shall be displayed, else false
         */
        void onChoice(boolean showAll);
    }
}
