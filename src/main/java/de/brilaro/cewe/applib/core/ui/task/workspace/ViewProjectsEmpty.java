package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

/**
 * The row shown when the list has no project.
 */
public class ViewProjectsEmpty extends TextView {

    public ViewProjectsEmpty(Context context, AdapterProjects.ViewMode viewMode) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setText(viewMode == AdapterProjects.ViewMode.ONLINE ? R.string.workspace_no_cloud_projects : R.string.workspace_no_projects);
    }

    public void setModel(ViewModel model) {
        setTag(model);
    }
}
