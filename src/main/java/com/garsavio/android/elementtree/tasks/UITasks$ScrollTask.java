package com.garsavio.android.elementtree.tasks;

import android.view.View;

import com.garsavio.util.UiTask;

/**
 * Scrolls a view by a delta (relative) or to a position.
 */
class UITasks$ScrollTask extends UiTask {
    final View view;
    final int x;
    final int y;
    final boolean relative;

    UITasks$ScrollTask(View view, int x, int y, boolean relative) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public void run() {
        try {
            if (relative)
                view.scrollBy(x, y);
            else
                view.scrollTo(x, y);
        } finally {
            complete();
        }
    }
}
