package de.brilaro.android.core.ui.dialogs;

/**
 * Builds a dialog choosing a number.
 */
public interface DialogBuilderNumber extends DialogBuilder<DialogBuilderNumber, Dialog> {

    @FunctionalInterface
    interface OnNumberChosen {
        void onNumberChosen(Dialog dialog, int number);
    }

    DialogBuilderNumber setNumber(int min, int max, int value, OnNumberChosen listener);
}
