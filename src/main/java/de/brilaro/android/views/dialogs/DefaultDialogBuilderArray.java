package de.brilaro.android.views.dialogs;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderArray;
import de.brilaro.android.core.ui.dialogs.androidstandard.AbsDefaultBuilder;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;

/**
 * A dialog listing entries; a click on one tells the listener.
 */
public class DefaultDialogBuilderArray extends AbsDefaultBuilder<DialogBuilderArray, Dialog> implements DialogBuilderArray {

    private CharSequence[] mItems = new CharSequence[0];
    private OnItemChosen   mListener;

    @Override
    public DialogBuilderArray setArray(CharSequence[] items, OnItemChosen listener) {
        mItems = items;
        mListener = listener;
        return this;
    }

    @Override
    public Dialog create() {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mItems));
        DefaultDialogBuilderContent content = new DefaultDialogBuilderContent();
        content.onCreate(getContext());
        content.setCancelable(mCancelable);
        if (mTitle != null) {
            content.setTitle(mTitle);
        }
        content.setContent(list);
        content.disableScrollView();
        content.setOnDismissListener(mOnDismiss);
        Dialog dialog = content.create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.onItemChosen(dialog, position);
            }
        });
        return dialog;
    }
}
