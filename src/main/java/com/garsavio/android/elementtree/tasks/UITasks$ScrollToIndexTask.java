package com.garsavio.android.elementtree.tasks;

import android.view.View;
import android.widget.AbsListView;

import com.garsavio.util.UiTask;

/**
 * Scrolls a list so the item at an index is shown.
 */
class UITasks$ScrollToIndexTask extends UiTask {
    final View view;
    final int index;

    UITasks$ScrollToIndexTask(View view, int index) {
        this.view = view;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            ((AbsListView) view).smoothScrollToPosition(index);
        } finally {
            complete();
        }
    }
}
