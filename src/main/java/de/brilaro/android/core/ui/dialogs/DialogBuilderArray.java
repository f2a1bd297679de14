package de.brilaro.android.core.ui.dialogs;

/**
 * Builds a dialog choosing one entry of a list.
 */
public interface DialogBuilderArray extends DialogBuilder<DialogBuilderArray, Dialog> {

    @FunctionalInterface
    interface OnItemChosen {
        void onItemChosen(Dialog dialog, int position);
    }

    DialogBuilderArray setArray(CharSequence[] items, OnItemChosen listener);
}
