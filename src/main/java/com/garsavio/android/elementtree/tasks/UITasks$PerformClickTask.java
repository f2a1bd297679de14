package com.garsavio.android.elementtree.tasks;

import android.view.View;

import com.garsavio.util.UiTask;

/**
 * Clicks a view through its click listener.
 */
class UITasks$PerformClickTask extends UiTask {
    final View view;

    UITasks$PerformClickTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            view.performClick();
        } finally {
            complete();
        }
    }
}
