package de.brilaro.cewe.cewefotowelt.ui.task.project_download;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;
import std.Result;
import std.datasource.DSErr;

/**
 * Opened by a link to a project file (a deep link): downloads the file, imports it into the workspace and opens the
 * project's editor; a failure is shown and leads to the start screen.
 */
@SuppressWarnings("rawtypes")
public class UIS_WaitForDownload<UICtrl extends UIController> extends AbsUserInterfaceState {
    private static final Logger LOG = LoggerFactory.getLogger(UIS_WaitForDownload.class);

    public UIS_WaitForDownload(UICtrl controller, URI projectUri) throws SwitchingException {
        super(controller, "wait for download");
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView message = new TextView(mContext);
        message.setText(R.string.project_download_message);
        message.setGravity(Gravity.CENTER);
        box.addView(message);
        ProgressBar progress = new ProgressBar(mContext);
        progress.setIndeterminate(true);
        box.addView(progress);
        addView(box);
        Forked.fork(() -> {
            try {
                File archive = download(projectUri, new File(mContext.getCacheDir(), "project_download"));
                List<String> ids;
                try {
                    ids = controller.getWorkspace().importArchive(archive);
                } finally {
                    archive.delete();
                }
                if (ids.isEmpty()) {
                    throw new IOException("no project in " + projectUri);
                }
                Result<? extends CWProject<?>, DSErr> project = controller.getWorkspace().load(ids.get(0));
                if (project.hasErr()) {
                    throw project.getErr().asException();
                }
                main.run(() -> controller.switchToUIState(UIStates.UIDirection.Forward, project.get()));
            } catch (Exception e) {
                LOG.warn("cannot open the project of {}", projectUri, e);
                main.run(() -> {
                    DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                    controller.switchToUIStateStart(UIStates.UIDirection.Backward);
                });
            }
        });
    }

    static File download(URI uri, File dir) throws IOException {
        dir.mkdirs();
        File f = File.createTempFile("project", ".cwx", dir);
        try (InputStream in = uri.toURL().openStream(); OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            f.delete();
            throw e;
        }
        return f;
    }

    @Override
    protected void release() {
    }
}
