/*
 * A photo-picking screen that accepts only images and gathers photos for a photobook. The
 * constructor resolves a layout filter, applies any photos already stored in the shared settings,
 * and refreshes the action bar; every selection or deselection refreshes it again. Going forward
 * with photos stores them in the settings and opens the page-configuration state. Going forward
 * with no photos instead creates an empty book on a background thread and opens the photobook
 * editor. Going back stores the selection and returns to the style assistant. The InfoAssistent
 * settings object is the state carried between these screens, so the selection survives navigation
 * in either direction.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator;

import com.brilaro.wiz.Profiler;
import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilPhotobook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

public class UIS_AutoGenerator extends UIS_Photoselection<UIController, ActivityCeweFotowelt>
{

    /**
     * Resource factory, used to look up the article's construction manual and to fetch design
     * styles and their dependencies.
     */
    protected CWResources mCWResources;
    /**
     * Layout filter handed on to the page-configuration state; when the caller passes null, the
     * constructor fills it from the layout provider's loaded filters.
     */
    private LayoutProvider.LayoutFilterRef mFilterRef;
    /**
     * Settings shared with the neighbouring states: article id, style, title, name and the photo
     * selection travel through it.
     */
    private InfoAssistent                  mSettings;

    public UIS_AutoGenerator(UIController controller, String title, InfoAssistent settings, IFilePicker.LocationSettings locationSettings, LayoutProvider.LayoutFilterRef layoutFilter) throws SwitchingException
    {
        super(controller, title, UIS_EditorPhotobook.class, null, null, locationSettings);
        mFilterRef = layoutFilter;
        if (layoutFilter == null)
        {
            CWMResources module = controller.getCEWE().getModule(CWMResources.class);
            mFilterRef = module.getFactory().getLayoutProvider().loadLayoutFilters();
        }
        mSettings = settings;
        // Only image files can be picked, and video is switched off on the controller as well.
        mFilePicker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        controller.setVideoEnabled(false);

        CWMResources resourceModule = controller.getCEWE().getModule(CWMResources.class);
        mCWResources = resourceModule.getFactory();

        // A selection stored earlier in the settings is applied again, so moving between states
        // keeps the chosen photos.
        if (mSettings.getSelectedPhotos() != null)
        {
            setSelectedFiles(mSettings.getSelectedPhotos());
        }
        // Runs once at construction so the action bar already matches any preselected photos.
        updateData();
    }

    @Override
    protected void onFilesSelected(IFileSelection fileSelection, List<DTOContainer> containerList)
    {
        updateData();
    }

    @Override
    protected void onFilesDeselected(IFileSelection fileSelection, List<DTOContainer> containerList)
    {
        updateData();
    }

    /**
     * Clears the alternate text and re-applies the action bar configuration, so the bar follows
     * the current selection.
     */
    private void updateData()
    {
        updateInfoText();
        getActionbarConfigurator().apply();
    }

    @Override
    protected void goToNextState(boolean showUpsell)
    {
        // With no photos the auto-generation flow is skipped and an empty book is created
        // directly.
        if (getPhotos().size() == 0)
        {
            createEmptyBook();
        } else
        {
            // The selection is stored before the switch; the state itself is built later by the
            // factory lambda, which reads the same settings object.
            mSettings.setSelectedPhotos(getPhotos());
            UIStates.setGoingForward(getController(), () -> new UIS_AutoGenConfigurePages(mController, mSettings, mFilePicker.getLocationSettings(), mFilterRef, false));
        }
    }


    /**
     * The minimum page count is read on the calling thread, before any background work. A missing
     * construction manual for the article becomes a RuntimeException thrown out of goToNextState,
     * so no dialog or fork is started.
     */
    private void createEmptyBook()
    {
        int minPages = 0;
        try
        {
            minPages = mCWResources.getConstructionManualsProvider().getConstructionManualPhotobook(mSettings.getIdArticle())
                                   .getProduction().getPages().getMinSinglePages();
        } catch (EntityNotFoundException e)
        {
            throw new RuntimeException("Failed to create an empty photobook, error:" + e.getMessage());
        }

        // Effectively final copy, needed so the forked lambda can capture the page count.
        int finalMinPages = minPages;

        Forked.fork(() ->
                    {
                        // Waiting dialog tied to this worker thread; the finally block releases it
                        // on every path, including interruption.
                        WaitingDialog prog = new WaitingDialog(getContext(), true, Thread.currentThread());
                        try
                        {
                            DesignStyleV2 ds = mCWResources.getDlcManager().getDesignStyle(mSettings.getStyle());
                            try
                            {
                                // A failure to ensure previews is only logged, and book creation
                                // goes on.
                                mCWResources.getDlcManager().ensureDesignStylePreviews(mSettings.getStyle());
                            } catch (DLCManager.DLCManagerException e)
                            {
                                LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                            }

                            // An error callback is passed only when the developer console's
                            // design-style test flag is set; otherwise the download gets null.
                            Autogenerator.ErrorCallback callback = ViewManagementConsole.sTestDesignStyles ? new Autogenerator.ErrorCallback(getContext()) : null;
                            UtilDownload.downloadStyleDependencies(mCWResources.getDlcManager(), ds, 4, callback);

                            // The thread-local profiler is reset first, so the logged timing
                            // covers only this creation; the nested start and stop calls measure
                            // workspace creation and book initialisation.
                            Profiler p = ProfilerFactory.getThreadLocalProfiler();
                            p.reset();
                            p.start(getClass(), "call");
                            p.start(CWWorkspace.class, "create");

                            CWProjectBook book = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                                                                                                                        .create(CWProjectBook.class, mSettings.getTitle(), DTProjectStatus.ProjectStatus.Normal)
                                                                                                                        .get();

                            // A null book, or an interrupt while creating it, is turned into
                            // InterruptedException. That path is caught silently below, so the
                            // user sees no error.
                            if (book == null || Thread.currentThread().isInterrupted())
                            {
                                throw new InterruptedException();
                            }

                            // If initialisation, the design-style test or analytics throws, the
                            // half-built book is removed from the workspace and the error is
                            // rethrown to the outer handler.
                            try
                            {
                                p.stop();
                                p.start(CWProjectBook.class, "initEmpty");
                                book.initEmpty(mSettings.getIdArticle(), mSettings.getTitle(), mSettings.getName(), finalMinPages, ds);
                                p.stop();

                                UtilPhotobook.testDesignStyle(getController(), book);

                                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(mCWResources, book);
                                p.stop();
                                com.j256.ormlite.logger.LoggerFactory.getLogger(getClass()).info("profiler: {}", p);
                                // The state switch and the analytics event run on the main thread,
                                // because this code runs on the forked worker.
                                main.run(() ->
                                         {
                                             mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUsedAssistent(false);
                                             ProjectSpecifics.switchToUISPhotobook(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", book, true);
                                         });
                            } catch (Throwable t)
                            {
                                // remove the book again if setting it up failed
                                getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                                throw t;
                            }
                        } catch (InterruptedException ignored)
                        {
                            // do not handle interrupt errors
                        } catch (Throwable t)
                        {
                            // Any other failure is logged, and an error dialog is shown on the
                            // main thread.
                            Log.e(getClass(), t);
                            main.run(() ->
                                     {
                                         Dlg.fixShowError(getContext(), t, Optional.none());
                                     });
                        } finally
                        {
                            prog.release();
                        }
                    });

    }


    /**
     * Returns a copy, so the list stored in the settings is separate from the live selection
     * collection.
     */
    private List<Id> getPhotos()
    {
        return new ArrayList<>(mSelectedFiles);
    }

    private void updateInfoText()
    {
        // The info text is always cleared; no count or hint is shown.
        setAlternateText(null);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release()
    {
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable doNext)
    {
        // Before a state change the background is reset to the controller's default colour.
        setBackgroundColor(mController.getDefaultColorBackground(), false);
        return false;
    }

    @Override
    public void onGoBack()
    {
        mSettings.setSelectedPhotos(getPhotos());
        // The settings carry the current selection back to the style assistant, which receives an
        // empty title.
        UIStates.setGoingBackward(mController, () -> new UIS_AssistentStylePB_V2(mController, "", mSettings));
    }


    @Override
    public String getName()
    {
        return "Photobook Auto Generator";
    }

    @Override
    protected boolean hideBottomBarOnZeroItems()
    {
        // The bottom bar stays visible with zero photos, so the user can still go forward and take
        // the empty-book path.
        return false;
    }

}
