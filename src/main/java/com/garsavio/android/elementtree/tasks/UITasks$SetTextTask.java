package com.garsavio.android.elementtree.tasks;

import android.view.View;
import android.widget.TextView;

import com.garsavio.util.UiTask;

/**
 * Replaces the text of a text view or edit field.
 */
class UITasks$SetTextTask extends UiTask {
    final View view;
    final String text;

    UITasks$SetTextTask(View view, String text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            ((TextView) view).setText(text);
        } finally {
            complete();
        }
    }
}
