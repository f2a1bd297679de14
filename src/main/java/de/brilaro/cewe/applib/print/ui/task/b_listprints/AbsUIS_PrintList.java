/*
 * Base screen state for listing and editing the prints of a print project. The constructor makes
 * sure the project has a model, creating an empty one if needed. It then builds the list view,
 * routes the view's callbacks back into this state and sets up the action bar. The render and
 * preview engines are built in onAppear, so getProductPreviewEngine returns null before the first
 * appearance. Subclasses supply pricing, print formats, the disclaimer flag and the forward
 * transition. Leaving the state deletes a project that has no prints.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

/**
 * UICtrl is cast to UIController throughout, and the project type is fixed to PrintCollection.
 */
public abstract class AbsUIS_PrintList<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS_Editor<UICtrl, Activity, PrintCollection> {

    private PRE_Cewe mEngineRender;
    private PPE_Cewe mPreviewEngine;
    private boolean disableUndoFlag = true;// default
    /**
     * Returned by needsSave; starts true and changes only through setNeedsSave.
     */
    private boolean mNeedsSave = true;
    private ViewPrintListAdvanced mView;
    /**
     * Built in the constructor from the project's "previews" path and handed to each new render
     * engine in onAppear.
     */
    private ImagePreviews mImagePreviews;


    /**
     * Stored by enableSnackBar and pushed to the view only in onAppear, so calls made after
     * appearing take effect on the next appearance.
     */
    private boolean mEnableSnackbar;
    private String mSnackbarText;

    /**
     * Für Änderungen an der UI und verhalten im Editor
     */
    interface IPrintListUpdate {
        void setUndoEnabled(boolean state);

        void goBack();

        void goToNextState();

        void goToPriceList();

        Task<Money> getPrice(Collection<Print> photos);

        boolean showPriceDisclaimer();
    }

    public AbsUIS_PrintList(UICtrl controller, CWProjectAbstractPrints photoprodukt, String sourceUriToLoad, View... appearAnimations) throws SwitchingException {
        super(controller, sourceUriToLoad, photoprodukt, photoprodukt != null, appearAnimations);
        // Construction is aborted if the superclass ended up without a project.
        if (getProject() == null) {
            // Was falsch läuft.
            throw new NullPointerException();
        }
        CWProjectAbstractPrints project = (CWProjectAbstractPrints) getProject();
        // A project without a model is given an empty print list under its display name, so the
        // view always has a collection to show. Any failure is rethrown unchecked and stops
        // construction.
        if (!getProject().getModel().isPresent()) {
            try {
                project.initEmpty(getProject().getDisplayName(), new ArrayList<>(), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        // getPrintFormats is called here, from the constructor, before a subclass's own fields are
        // initialised, so implementations must not depend on them.
        this.mView = new ViewPrintListAdvanced(this, (CWProjectAbstractPrints) getProject(), new IPrintListUpdate() {
            @Override
            public void setUndoEnabled(boolean state) {
                AbsUIS_PrintList.this.disableUndoFlag = state;
            }

            @Override
            public void goBack() {
                AbsUIS_PrintList.this.goBackUpAction();
            }

            @Override
            public void goToNextState() {
                AbsUIS_PrintList.this.goToNextState();
            }

            @Override
            public void goToPriceList() {
                // Opens the price list moving forward, preselecting the first article category of
                // the photo category.
                ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController) mController, "",
                        ((UIController) mController).getPriceListCategoriesForStandardSideMenu(),
                        PriceListCategories.PHOTOS.getArticleCategories()[0],
                        AbsUIS_PrintList.this.getProject()
                );
            }

            @Override
            public Task<Money> getPrice(Collection<Print> photos) {
                return calculatePrice(photos);
            }

            @Override
            public boolean showPriceDisclaimer() {
                return AbsUIS_PrintList.this.showPriceDisclaimer();
            }

        }, getPrintFormats());
        ((UIController) mController).getActivity().invalidateOptionsMenu();

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
        addView(mView);

        if (project != null) {
            mImagePreviews = ImagePreviews.create(project.getData(), std.datasource.abstractions.dao.Path.create("previews"));
        }


    }


    @Override
    protected void onAppear() {
        super.onAppear();
        // The engines are rebuilt on every appearance. Images resolve through the project's data
        // sources merged with the controller's global pool.
        ImageController imageController = ImageController.create(
                ((UIController) mController).getGraphicsForEngines(),
                DataSourcePool.merge(getProject().getDSPool(), ((UIController) mController).getGlobalVFSPool())
        );
        mEngineRender = new PRE_Cewe((UIController) mController, imageController, AreaHelper.CreateWithoutProject(), mImagePreviews);
        mPreviewEngine = new PPE_CewePrint((UIController) mController, mEngineRender, getProject());
        mView.enableSnackBar(mEnableSnackbar, mSnackbarText);

        // With nothing to list, the state leaves straight away through the same path as the up
        // action.
        if (!mView.hasPhotos()) {
            goBackUpAction();
        }
        checkCachedActions();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mView.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // The view may consume the back press itself; otherwise the state returns to the prior
        // one. The press is reported as consumed in both cases.
        if (mView != null) {
            if (mView.onBackButtonPress()) {
                return true;
            }
        }
        goBackToPriorUIState();
        return true;
    }


    @Override
    protected void onProjectChecked(CWProject<PrintCollection> project) {
        super.onProjectChecked(project);
        ((UIController) mController).post(() -> {
            mView.updateView();
        });
    }

    protected abstract Task<Money> calculatePrice(Collection<Print> photos);

    private void setActionbarTitle(String title) {
        // Both the up arrow and the add-photo menu action return to the previous state, where
        // photos are chosen.
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + title + ")");
        getActionbarConfigurator().clear().setHierarchyUpAction(title, (item) -> {
            AbsUIS_PrintList.this.goBackUpAction();
        }).apply();
        StandardActionbarConfigurator menuTarget = getActionbarConfigurator().setActionbarMenu(R.menu.menu_main);
        menuTarget.addAction(R.id.action_add_photo, item -> {
            AbsUIS_PrintList.this.goBackUpAction();
        });
        menuTarget.apply();
    }

    @Override
    protected boolean needsSave() {
        return mNeedsSave;
    }

    public void setNeedsSave(boolean needsSave) {
        this.mNeedsSave = needsSave;
    }


    @Override
    protected IProductPreviewEngine getProductPreviewEngine() {
        return mPreviewEngine;
    }

    @Override
    protected CWProject getProjectManager() {
        return getProject();
    }

    /**
     * Must run off the main thread; with no project there is nothing to write and an empty result
     * is returned.
     */
    @NotInMain
    @Override
    protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException {
        if (getProject() != null)
            return getProject().save(safeKind);
        else
            return Result.none();
    }

    @Override
    protected void onIssuesAction(List<Issue> fixedIssueMap) {
        // Repair runs on a forked thread and the view refresh is sent to the main thread. An
        // interrupt ends the task without refreshing the view.
        Forked.fork(() -> {
            try {
                getProject().repair(fixedIssueMap);
                main.run(() -> mView.updateView());

            } catch (InterruptedException e) {

            }
        });

    }

    /**
     * Blocks on get() until the workspace has removed the project, which is why
     * releasePriorStateChange calls it on a background executor.
     */
    protected void removeProject() {
        // lösche das Projekt aus der Workspace.
        ((UIController) mController).getWorkspace().remove(getProject().getId()).get();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        if (getProject() == null) {
            throw new IllegalStateException();
        }
        // A project with no model or zero prints is deleted instead of kept. The deletion runs on
        // the misc executor, any throwable is turned into false, and the runnable is run from the
        // callback's onFinished. Returning true reports that this state handles the change itself.
        if (!getProject().getModel().isPresent() || getProject().getModel().get().prints().isEmpty()) {
            // Wenn das Projekt noch keine Einträge hat, löschen wir es.
            ListenableFuture<Boolean> f = Globals.MiscExecutor.submit(() -> {
                try {
                    removeProject();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            });
            ((UIController) mController).handleFuture(f).addCallback(new PostFutureCallback<Boolean>() {
                @Override
                public void onFinished() {
                    super.onFinished();
                    runnable.run();
                }
            });
            return true;
        }
        // Non-empty projects take the normal release path of the superclass.
        return super.releasePriorStateChange(runnable);

    }

    /**
     * Print formats offered by the list view; see the constructor for when this is called.
     */
    protected abstract List<PrintType> getPrintFormats();

    public void enableSnackBar(boolean enable, String text) {
        mEnableSnackbar = enable;
        mSnackbarText = text;
    }

    /**
     * Only valid after construction, because it writes straight to the view.
     */
    protected void setIconActionButton(int iconResId) {
        mView.setIconActionButton(iconResId);
    }

    /**
     * Read by the view through the callback adapter to decide whether a price disclaimer is shown.
     */
    protected abstract boolean showPriceDisclaimer();

    /**
     * Invoked when the view asks to continue, through the adapter's goToNextState.
     */
    protected abstract void goToNextState();

    @Override
    protected boolean shouldSaveNewPreview() {
        return true;
    }
}
