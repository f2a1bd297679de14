/*
 * Runs poster project operations in the background: each public method wraps a call to the wrapped
 * poster project manager in a Callable, submits it through the workspace and returns a
 * ListenableFuture for the result. The anonymous tasks capture the arguments as finals, and they
 * use them only when the task actually runs.
 */
package de.brilaro.cewe.poster;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.cart.CWConcurrentWorkspace;
import de.brilaro.cewe.cart.internal.AbstractXTCIProjectManager;
import de.brilaro.cewe.cart.internal.CWConcurrentProjectManager;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.projectmanager.legacy.Project;

import java.util.concurrent.Callable;

public class CWConcurrentPosterProjectManager extends CWConcurrentProjectManager<PosterXTCIProjectManager> {

    public CWConcurrentPosterProjectManager(CWConcurrentWorkspace workspace, PosterXTCIProjectManager projectManager) {
        super(workspace, projectManager);
    }

    /**
     * The project is saved before the teaser is handled. The teaser image is stored only when
     * updateTeaser is true and newTeaser is not null, and the future completes with null.
     */
    public ListenableFuture<Void> save(final Project<?> project, final boolean updateTeaser, final IBitmap newTeaser) {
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

    public ListenableFuture<IBitmap> getPreview(final Project<?> project, final GroupId gid) {
        return getWorkspace().submit(new Callable<IBitmap>() {
            @Override
            public IBitmap call() throws Exception {
                return getProjectManager().getPreview(project, gid);
            }
        });
    }


    /**
     * The project is created inside the task, so callers get the new project only through the
     * returned future.
     */
    public ListenableFuture<Project<ProjectDocumentPoster>> createNew(final int articleId, final String name, final UtilWDYPPM.Orientation orientation) {
        return getWorkspace().submit(new Callable<Project<ProjectDocumentPoster>>() {
            @Override
            public Project<ProjectDocumentPoster> call() throws Exception {
                return getProjectManager().createNew(articleId, name, orientation);
            }
        });
    }


}
