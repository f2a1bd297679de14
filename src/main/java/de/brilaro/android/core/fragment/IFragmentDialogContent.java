package de.brilaro.android.core.fragment;

import android.view.View;

/**
 * Content of an in-window fragment dialog: builds the view and follows the dialog's life.
 */
public interface IFragmentDialogContent {

    void onCreate(IFragmentDialog dialog);

    View createContentView(IFragmentDialog dialog);

    void onBeforeShow(IFragmentDialog dialog);

    void onDestroy(IFragmentDialog dialog);

    void onAfterDismiss(IFragmentDialog dialog);
}
