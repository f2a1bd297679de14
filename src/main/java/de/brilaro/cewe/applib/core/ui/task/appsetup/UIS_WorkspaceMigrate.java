package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.os.Environment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.Forked;
import std.concurrent.Progress;
import std.services.Services;

/**
 * Imports the projects of the app's earlier workspaces on the external storage into the workspace, showing the
 * progress; then marks the migration as done in the setup and provides {@link WorkspaceMigrationDone}.
 */
public class UIS_WorkspaceMigrate extends AbsUserInterfaceState<UIController<?>> {
    private static final Logger LOG = LoggerFactory.getLogger(UIS_WorkspaceMigrate.class);

    /**
     * Provided into the controller's container once the earlier workspaces are imported (or none needed it).
     */
    public static final class WorkspaceMigrationDone {
    }

    private final ProgressBar mProgress;

    public UIS_WorkspaceMigrate(UIController<?> controller, CWMSetup setup, CWWorkspace workspace, List<CWWorkspace.LegacyWorkspace> legacy)
            throws SwitchingException {
        super(controller, "workspace migrate");
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView message = new TextView(mContext);
        message.setText(R.string.workspace_migrate_message);
        message.setGravity(Gravity.CENTER);
        box.addView(message);
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100 * Math.max(1, legacy.size()));
        box.addView(mProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(box);
        File sdCard = Environment.getExternalStorageDirectory();
        Forked.fork(() -> {
            for (int i = 0; i < legacy.size(); i++) {
                CWWorkspace.LegacyWorkspace ws = legacy.get(i);
                final int base = i * 100;
                if (sdCard != null && workspace.doesWorkspaceNeedImport(ws, sdCard)) {
                    workspace.importWorkspace(new Progress<Float>() {
                        @Override
                        public void publishProgress(Float p) {
                            main.run(() -> mProgress.setProgress(base + Math.round(p * 100f)));
                        }

                        @Override
                        public boolean isInterrupted() {
                            return Thread.currentThread().isInterrupted();
                        }
                    }, ws, sdCard).logErr();
                }
            }
            setup.getConfiguration().setWorkspaceMigrateComplete(true);
            try {
                setup.commit();
            } catch (IOException e) {
                LOG.error("cannot write that the migration is done", e);
            }
            Services.provide(controller, new WorkspaceMigrationDone()).start();
        });
    }

    @Override
    protected void release() {
    }
}
