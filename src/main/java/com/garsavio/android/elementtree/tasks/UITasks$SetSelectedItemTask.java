package com.garsavio.android.elementtree.tasks;

import android.view.View;
import android.widget.AdapterView;

import com.garsavio.util.UiTask;

/**
 * Selects an item of a spinner or list by index.
 */
class UITasks$SetSelectedItemTask extends UiTask {
    final View view;
    final int index;

    UITasks$SetSelectedItemTask(View view, int index) {
        this.view = view;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            ((AdapterView) view).setSelection(index);
        } finally {
            complete();
        }
    }
}
