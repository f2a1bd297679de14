package com.garsavio.android.elementtree.tasks;

import android.view.View;
import android.widget.ProgressBar;

import com.garsavio.util.UiTask;

/**
 * Sets the progress of a seek bar (any ProgressBar).
 */
class UITasks$SetSeekBarProgressTask extends UiTask {
    final View view;
    final Double value;

    UITasks$SetSeekBarProgressTask(View view, Double value) {
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            ((ProgressBar) view).setProgress(value.intValue());
        } finally {
            complete();
        }
    }
}
