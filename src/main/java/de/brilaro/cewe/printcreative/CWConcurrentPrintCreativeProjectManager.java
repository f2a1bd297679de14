/*
 * Runs the print creative project operations off the caller's thread. Each public method wraps one
 * call to the synchronous `PrintCreativeXTCIProjectManager` in a `Callable` and submits it to the
 * shared workspace, then hands back the resulting `ListenableFuture`. When the queued tasks run is
 * up to the workspace's executor. Any exception thrown inside a task reaches the caller through
 * the future, not at the call site.
 */
package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.cart.CWConcurrentWorkspace;
import de.brilaro.cewe.cart.internal.AbstractXTCIProjectManager;
import de.brilaro.cewe.cart.internal.CWConcurrentProjectManager;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.projectmanager.legacy.Project;

import java.util.concurrent.Callable;

public class CWConcurrentPrintCreativeProjectManager extends CWConcurrentProjectManager<PrintCreativeXTCIProjectManager> {

    public CWConcurrentPrintCreativeProjectManager(CWConcurrentWorkspace cwConcurrentWorkspace, PrintCreativeXTCIProjectManager projectManager) {
        super(cwConcurrentWorkspace, projectManager);
    }

    /**
     * The project file is written first. The teaser is stored as the extra image only when
     * `updateTeaser` is set and a bitmap is given. If `project.save()` throws, the teaser step is
     * skipped and the future completes with that exception.
     */
    public ListenableFuture<Void> save(final Project<?> project, final boolean updateTeaser,
                                       final IBitmap newTeaser) {
        return getWorkspace().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                project.save();
                if (updateTeaser && newTeaser != null) {
                    getProjectManager().saveExtraImage(project, newTeaser, AbstractXTCIProjectManager.EXTRA_IMAGE_TEASER_ID);
                }
                return null;
            }
        });
    }

    /**
     * The preview is loaded on the workspace for the given group, so the bitmap is only available
     * once the future completes.
     */
    public ListenableFuture<IBitmap> getPreview(final Project<?> project, final GroupId gid) {
        return getWorkspace().submit(new Callable<IBitmap>() {
            @Override
            public IBitmap call() throws Exception {
                return getProjectManager().getPreview(project, gid);
            }
        });
    }

    /**
     * The new project is created and reloaded on the workspace; the future yields the project as
     * read back from storage.
     */
    public ListenableFuture<Project<ProjectDocumentCreativePrint>> createNew(final String title) {
        return getWorkspace().submit(new Callable<Project<ProjectDocumentCreativePrint>>() {
            @Override
            public Project<ProjectDocumentCreativePrint> call() throws Exception {
                return getProjectManager().createNew(title);
            }
        });
    }
}
