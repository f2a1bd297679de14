package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

/**
 * Makes the scroll view that lists the projects.
 */
public interface ProjectScrollViewFactory {
    interface AbsProjectScrollView {
        AdapterProjects getAdapter();

        void setAdapter(Object adapter);

        void clearSelection();

        View getThis();
    }

    AbsProjectScrollView create();
}
