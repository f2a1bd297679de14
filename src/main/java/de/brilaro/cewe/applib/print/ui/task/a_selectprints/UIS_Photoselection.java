/*
 * A screen state that lets the user pick images in a file picker and turns that selection into
 * prints of a working print project. The constructor builds the picker and routes its selection
 * events into updateUI and mSelectedFiles. It also adds a bottom action bar and a zoom view, then
 * preselects the images already grouped in the project. onAppear opens the picker at location
 * settings taken from the constructor argument or from the project's last-used settings. Going
 * forward or back calls updateProject, which in the background removes an empty project or creates
 * it or diffs it, saves the picker location, and then runs a follow-up action.
 */
package de.brilaro.cewe.applib.print.ui.task.a_selectprints;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import io.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The current selection lives in mSelectedFiles and is compared with mFilesAlreadyInWorkingProject
 * whenever the project is written.
 */
public class UIS_Photoselection<UICtrl extends UIController<?>, Activity extends WDYActivity> extends
        AbsUIS<UICtrl, Activity> {
    /**
     * Location the picker opens at in onAppear. An explicit constructor argument wins over the
     * project's last-used settings, and the field stays null if neither exists.
     */
    private       IFilePicker.LocationSettings                mLocationSettings;
    /**
     * Last title passed to setActionBar, reused by the has-files listener so rebuilding the action
     * bar keeps the same title.
     */
    protected     String                                      mCurrentLocName;
    /**
     * Replaced by the picker's selection set on every selection event, and by a TreeSet of the
     * requested ids after setSelectedFiles finishes.
     */
    protected     Set<Id>                                     mSelectedFiles;
    /**
     * May be null, in which case updateProject does nothing and returns null; reassigned by
     * createProject when the workspace no longer holds it.
     */
    protected     CWProjectAbstractPrints                     mWorkingProject;
    protected     IFilePicker                                 mFilePicker;
    /**
     * Image ids the project held when this screen was built. While null there is no baseline, so
     * updateProject reinitialises the project from the selection instead of diffing.
     */
    protected     Set<Id>                                     mFilesAlreadyInWorkingProject;
    /**
     * Only checked in goToNextState, which requires a subclass of AbsUIS_PrintList.
     */
    private       Class<? extends AbsUserInterfaceState>      mNextState;
    /**
     * When non-null, replaces the selected-count text in the bottom bar.
     */
    private       String                                      mAlternateText   = null;
    /**
     * Format given to initEmpty and addPrint for every new print.
     */
    private       String                                      mStandardFormat;
    private ViewBottomActionBar mViewBottomActionBar;
    private ExpandedImageView   mExpandedImageView;

    /**
     * Fields are set before the picker is built because its listeners read them. The existing
     * prints are preselected only at the end, after the bottom bar exists, since setSelectedFiles
     * finishes in updateUI, which uses mViewBottomActionBar.
     */
    public UIS_Photoselection(UICtrl view, String title, Class<? extends AbsUserInterfaceState> nextState, final CWProjectAbstractPrints project, int actionButtonStyle, String standardFormat, final IFilePicker.LocationSettings locationSettings) throws SwitchingException {
        super(view, title);
        // Opaque white background.
        setBackgroundColor(0xFFFFFFFF, false);

        mNextState = nextState;
        mLocationSettings = locationSettings;
        mWorkingProject = project;
        mStandardFormat = standardFormat;

        mSelectedFiles = new HashSet<Id>();

        // Created before the listeners that reference it, and added as the last child so it lies
        // above the picker and the bar.
        mExpandedImageView = new ExpandedImageView(mController);

        // Only a project with a present model supplies last-used settings. These are used only
        // when no locationSettings argument was given.
        if (project != null) {
            if (project.getModel().isPresent()) {
                LastUsedSettings lus = project.getModel().get().lastUsedSettings().get();
                IFilePicker.LocationSettings ls = new IFilePicker.LocationSettings(lus.filePickerSourceId().get(), Optional.some(lus.filePickerDirectory().get()), Optional.some(lus.filePickerOffset().get()), Optional.some(false));
                if (mLocationSettings == null) {
                    mLocationSettings = ls;
                }
            }
        }

        // Single click starts selection; the root shows a centered grid, and file lists are
        // vertical, newest first, and scrolled to the beginning.
        mFilePicker = new FilePickerBuilder(view, view.getServicePermissions())
                .setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)
                .setViewTypeRoot(new FilePickerSettings.VTR_CenteredGrid.Builder()
                        .create())
                .setViewTypeFiles(new FilePickerSettings.VTF_ExperienceVert.Builder()
                        .setSorting(FilePickerSettings.Sorting.LastModifiedDescending)
                        .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.Beginning)
                        .setViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener() {
                            @Override
                            public void onCreatedViewRegular(View view, int pos, DTO dto, boolean isSelected) {
                            }

                            // Image cells get the checkbox selection style; the other callbacks of
                            // this listener do nothing.
                            @Override
                            public void onCreatedViewImage(View view, int pos, Optional dto, boolean isSelected) {
                                ((ViewImage2) view).setSelectionCheckboxStyle(true);
                            }

                            @Override
                            public void onCreatedViewVideo(View view, int pos, DTO dto, boolean isSelected) {

                            }

                            @Override
                            public void onReusingViewImage(View view, int pos, Optional locationId, boolean isSelected) {

                            }

                            @Override
                            public void onCreatedViewDirectory(View view, int pos, DTO ds, boolean isSelected) {

                            }

                            @Override
                            public void onCreatedViewLoadingPage(View view, boolean isSelected) {

                            }
                        })
                        .create())
                .addBitmapInfoProvider(new BmpInfoProvider_Err((ContextProvider) mController))
                .build();
        // The title follows the picker location and falls back to choose_photos when no location
        // name is present. Passing false hides select-all and deselect-all until the has-files
        // listener enables them.
        mFilePicker.registerOnChangeLocNameListener(locName -> {
            if (locName.isPresent()) {
                setActionBar(locName.get(), false);
            } else {
                setActionBar(getContext().getString(R.string.choose_photos), false);
            }
        });
        // Only files of the image mime type are listed.
        mFilePicker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        // Posted to the controller so the action bar is rebuilt there, reusing mCurrentLocName so
        // only the selection actions change.
        mFilePicker.registerOnHasFilesChangedListener(hasFiles -> mController.post(() -> setActionBar(mCurrentLocName, hasFiles)));
        // refresh the options menu whenever the picker changes its location
        mFilePicker.registerOnChangeIdListener((source, dsErr) -> mController.getActivity().invalidateOptionsMenu());
        // A long press shows a zoomed preview that closes when the finger is lifted. Video cells
        // pass their current frame index; other views pass -1.
        mFilePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
            @Override
            public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view) {
                int currentFrame = -1;
                if (view instanceof ViewVideo) {
                    currentFrame = ((ViewVideo) view).getCurrentFrameIndex();
                }
                if (dto != null) {
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        Id id = dto.get(DTId.class).get();
                        mExpandedImageView.zoomImageFromThumb(view, id, currentFrame);
                    }
                }
            }

            @Override
            public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view) {
                mExpandedImageView.closeZoomedImage();
            }
        });
        // Opens the same zoomed preview as a long press, but with no matching close callback here;
        // dispatchBackButtonClick gives the zoom view the first chance to handle back.
        mFilePicker.registerOnDoubleClickListener(new IFilePicker.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(ISourceManager.ISource source, DTO dto, View view) {
                if (dto != null) {
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        int currentFrame = -1;
                        if (view instanceof ViewVideo) {
                            currentFrame = ((ViewVideo) view).getCurrentFrameIndex();
                        }
                        Id id = dto.get(DTId.class).get();
                        mExpandedImageView.zoomImageFromThumb(view, id, currentFrame);
                    }
                }
            }
        });
        // Each event refreshes the bar from the picker's current set and then stores that set.
        // Select and deselect events are then forwarded to the overridable hooks; deselect-all
        // calls no hook.
        mFilePicker.getSelection().registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onPredictionChanged(IFileSelection selection) {

            }

            @Override
            public void onFilesSelected(IFileSelection selection, List<DTOContainer> files) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();

                UIS_Photoselection.this.onFilesSelected(selection, files);
            }

            public void onFilesDeselected(IFileSelection selection, List<DTOContainer> files) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();

                UIS_Photoselection.this.onFilesDeselected(selection, files);
            }

            @Override
            public void onAllFilesDeselected(IFileSelection selection, List<Id> lastSelected) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();

            }
        });

        // Overlay shown while the picker loads, drawn at 70% opacity.
        mFilePicker.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.default_structured_background));
        mFilePicker.setLoadingAlpha(0.7f);

        addView(mFilePicker.getView());
        // Constructors that take no actionButtonStyle pass 1.
        mViewBottomActionBar = new ViewBottomActionBar(mController, actionButtonStyle);
        mViewBottomActionBar.setColorActionButton(R.color.cd_main, R.color.cd_main_btn_pressed);
        mViewBottomActionBar.setColorBarBackground(R.color.photodesk_bottom_bar_background);
        mViewBottomActionBar.setTextColor(0xff000000);
        mViewBottomActionBar.setOnClickActionButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false keeps the bar-visibility check in goToNextState active.
                goToNextState(false);
            }
        });
        mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
        addView(mViewBottomActionBar);
        addView(mExpandedImageView);
        // Initial title with the selection actions hidden.
        setActionBar(getContext().getString(R.string.choose_photos), false);
        if (project != null) {
            if (project.getModel().isPresent()) {
                // The keys of groupById are the image ids already printed in the project. They
                // serve both as the preselection and as the diff baseline; if the model is absent,
                // the baseline stays null.
                Set<Id> tmp = project.getAbstraction(PrintsEditor.class).get().groupById().keySet();
                setSelectedFiles(tmp);
                mFilesAlreadyInWorkingProject = tmp;
            }
        }
    }

    public UIS_Photoselection(UICtrl view, String title, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints project, String standardFormat, IFilePicker.LocationSettings locationSettings) throws SwitchingException {
        this(view, title, nextState, project, 1, standardFormat, locationSettings);
    }

    /**
     * Delegates through the constructor below, so the style is 1 and the location settings are
     * null.
     */
    public UIS_Photoselection(UICtrl view, String title, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints project, String standardFormat) throws SwitchingException {
        this(view, title, nextState, project, 1, standardFormat);
    }

    public UIS_Photoselection(UICtrl view, String title, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints project, int actionButtonStyle, String standardFormat) throws SwitchingException {
        this(view, title, nextState, project, actionButtonStyle, standardFormat, null);
    }

    @Override
    protected void onAppear() {
        // Reloads the picker each time the state appears; a null setting is passed straight to the
        // picker.
        mFilePicker.load(mLocationSettings);
    }

    /**
     * Re-renders the bar immediately with the current selection.
     */
    protected void setAlternateText(String altText) {
        mAlternateText = altText;
        updateUI(mSelectedFiles);
    }

    /**
     * Example: with 0 selected and the default hideBottomBarOnZeroItems, the bar is hidden. With 3
     * selected, it shows photos_selected formatted with 3, unless alternate text is set. The bar's
     * visibility also drives goToNextState and the picker padding in onMeasure.
     */
    private void updateUI(Set<Id> selectedFiles) {
        if (selectedFiles.size() <= 0 && hideBottomBarOnZeroItems()) {
            mViewBottomActionBar.hide();
        } else {
            String text = mContext.getString(R.string.photos_selected, selectedFiles.size());
            if (mAlternateText != null) {
                text = mAlternateText;
            }
            mViewBottomActionBar.setText(text);
            mViewBottomActionBar.show(); // the bar may perhaps be hidden at this point so show it now
        }
    }

    @Override
    public Context getContext() {
        return ((UIController) mController).getContext();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bar sits on the bottom edge b at its measured height, with its left edge aligned to
        // the picker's. Example: a controller width of 1080 and a picker width of 1000 give a left
        // edge of 540 - 500 = 40.
        int actionBarWidth = mViewBottomActionBar.getMeasuredWidth();
        int actionBarHeight = mViewBottomActionBar.getMeasuredHeight();

        int actionBarLeft = ((UIController) mController).getWidth() / 2 - (mFilePicker.getView()).getMeasuredWidth() / 2;
        int actionBarRight = actionBarLeft + actionBarWidth;
        int actionBarBottom = b;
        int actionBarTop = b - actionBarHeight;


        mViewBottomActionBar.layout(actionBarLeft, actionBarTop, actionBarRight, actionBarBottom);

        // The picker is centred horizontally in the controller width and runs from the top t down
        // its measured height.
        int leftFilePicker = ((UIController) mController).getWidth() / 2 - (mFilePicker.getView()).getMeasuredWidth() / 2;
        int rightFilePicker = leftFilePicker + (mFilePicker.getView()).getMeasuredWidth();
        int topFilePicker = t;
        int bottomFilePicker = topFilePicker + (mFilePicker.getView()).getMeasuredHeight();

        (mFilePicker.getView()).layout(leftFilePicker, topFilePicker, rightFilePicker, bottomFilePicker);
        // The zoom view covers the whole area so a preview can fill the screen.
        mExpandedImageView.layout(0, 0, r, b);
    }

    /**
     * onDone runs only after the update future completes. The future is attached with no progress
     * delay and cannot be cancelled, so the progress UI appears at once. With no working project,
     * the future is null and onDone runs synchronously.
     */
    public void updateProject(final boolean keepIfEmpty, final Runnable onDone) {
        ListenableFuture future = updateProject(keepIfEmpty);
        if (future != null) {
            future.addCallback(new PostFutureCallback() {
                @Override
                protected void onCompleted(Object result) {
                    super.onCompleted(result);

                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });

            getController().getFutureManager().prepare(future).setProgressDelay(0).setCancelable(false).attach();
        } else {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Throws NotYetImplementedException for a next state outside the AbsUIS_PrintList hierarchy.
     * Unless forced, the call is ignored while the bar is hidden, for example with nothing
     * selected. The project is kept even if empty, and the switch goes forward through
     * ProjectSpecifics with the working project.
     */
    protected void goToNextState(boolean force) {
        if (!AbsUIS_PrintList.class.isAssignableFrom(mNextState)) {
            throw new NotYetImplementedException();
        }
        if (!mViewBottomActionBar.isShown() && !force) {
            return;
        }

        updateProject(true, new Runnable() {
            @Override
            public void run() {
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, "coming from UIS_Photoselection", mWorkingProject, false);
            }
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured first, at most the given size, so its height is known. The picker
        // then gets bottom padding of that height while the bar is shown, letting the last row
        // scroll clear of it, and is measured at exactly the full size.
        int myWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthMeasureSpecAtMost = View.MeasureSpec.makeMeasureSpec(myWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpecAtMost = View.MeasureSpec.makeMeasureSpec(myHeight, View.MeasureSpec.AT_MOST);
        mViewBottomActionBar.measure(widthMeasureSpecAtMost, heightMeasureSpecAtMost);

        final int filerPickerContentPadding = mViewBottomActionBar.isShown() ? mViewBottomActionBar.getBottomBarHeight() : 0;

        mFilePicker.setContentPadding(0, 0, 0, filerPickerContentPadding);

        int widthMeasureSpecExact = View.MeasureSpec.makeMeasureSpec(myWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpecExact = View.MeasureSpec.makeMeasureSpec(myHeight, View.MeasureSpec.EXACTLY);
        mFilePicker.getView().measure(widthMeasureSpecExact, heightMeasureSpecExact);
        // The zoom view receives the parent's specs unchanged.
        mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        // The picker is destroyed before the base class releases this state.
        mFilePicker.destroy();
        super.release();
    }

    /**
     * Removes the working project if it has no prints and should not be kept, otherwise creates or updates it in the
     * background.
     *
     * @return the future of the update, or null if there is no working project
     */
    protected ListenableFuture updateProject(boolean keepEvenEmpty) {

        if (mWorkingProject != null) {
            // check if the current active project is empty, if so remove it
            if ((!mWorkingProject.getModel().isPresent() || mWorkingProject.getModel().get().prints().isEmpty()) && !keepEvenEmpty) {
                // Blocks on the workspace removal inside MiscExecutor; the future yields true on
                // success and false when the removal throws.
                return Globals.MiscExecutor.submit(() -> {
                    try {
                        ((UIController) mController).getWorkspace().remove(mWorkingProject.getId()).get();
                        return true;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    return false;
                });
            } else {
                // create the project or apply the selection changes to it
                Task task = Task.create(Exec.inBackground(), () -> {
                    try {
                        // The name is sc_created_at filled with today's date in the device's date
                        // format; it is used only when the project is initialised.
                        final String projectName = getRString(R.string.sc_created_at, android.text.format.DateFormat.getDateFormat(mContext).format(new Date()));

                        // A full reinitialisation happens when there is no baseline or when the
                        // project had to be recreated. initEmpty seeds the project with the whole
                        // selection in the standard format, and a Created Project version is
                        // pushed.
                        boolean mDirty = mFilesAlreadyInWorkingProject == null;
                        if (!isProjectExisting()) {
                            mDirty = true;
                            mWorkingProject = createProject(projectName);
                        }
                        if (mDirty) {

                            mWorkingProject.initEmpty(projectName, new ArrayList<Id>(mSelectedFiles), mStandardFormat);
                            mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Created Project");

                        } else {
                            // Otherwise the selection is diffed against the baseline. Example:
                            // baseline {a,b} and selection {b,c} give addPrint(c, format, 1) and
                            // removePrints(a), then one version is pushed. Identical sets push
                            // nothing.
                            mDirty = false;
                            for (Id id : mSelectedFiles) {
                                if (!mFilesAlreadyInWorkingProject.contains(id)) {
                                    mWorkingProject.getAbstraction(PrintsEditor.class).get().addPrint(id, mStandardFormat, 1);

                                    mDirty = true;
                                }
                            }
                            for (Id id : mFilesAlreadyInWorkingProject) {
                                if (!mSelectedFiles.contains(id)) {
                                    mWorkingProject.getAbstraction(PrintsEditor.class).get().removePrints(id);
                                    mDirty = true;
                                }
                            }
                            if (mDirty) {
                                mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Added/Removed images");
                            }
                        }
                        // Stores the picker's source, directory and first visible file in the
                        // last-used settings so the constructor can reopen there, then saves with
                        // the Auto kind. The save call sits inside this branch, so it is skipped
                        // when the picker reports no location or the model is absent.
                        Optional<IFilePicker.LocationSettings> ls = mFilePicker.getLocationSettings();
                        if (ls.isPresent()) {
                            PrintCollection col = mWorkingProject.getModel().asNullable();
                            if (col != null) {
                                LastUsedSettings lus = col.lastUsedSettings().get();
                                lus.filePickerSourceId().set(ls.get().getSourceId());
                                lus.filePickerDirectory().set(ls.get().getDirectory().asNullable());
                                lus.filePickerOffset().set(ls.get().getFirstVisibleFile().asNullable());
                                mWorkingProject.save(CWProject.SafeKind.Auto);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return std.Result.none();
                });
                // Wraps the blocking await of the task in a ListenableFuture that callers can
                // attach callbacks to.
                return GCD.submit("makeProject", task::await);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back is handled in order: the zoom view first, then navigating the picker up, then
        // leaving the screen. It is always reported as handled.
        if (mExpandedImageView.onBackButtonPress()) {
            return true;
        }
        if (mFilePicker.canGoUp()) {
            mFilePicker.goUp();
            return true;
        }
        onGoBack();
        return true;
    }

    /**
     * Allows to create a custom project if the filepicker picks a new one. Simply override this but be aware to init it
     * with empty contents (no auto add,remove files).
     */
    protected CWProjectAbstractPrints createProject(String title) {
        return ((UIController) mController).getWorkspace().create(mWorkingProject.getClass(), title, DTProjectStatus.ProjectStatus.Normal).get();
    }

    protected boolean isProjectExisting() {
        // Blocking lookup of the working project's id in the workspace.
        return ((UIController) mController).getWorkspace().has(mWorkingProject.getId()).get();
    }

    protected void onGoBack() {
        // Passes false, so a project without prints is removed before goBackUpAction runs.
        updateProject(false, new Runnable() {
            @Override
            public void run() {
                goBackUpAction();
            }
        });
    }

    /**
     * Rebuilds the action bar from scratch on every call. Select-all and deselect-all show only
     * when selection is enabled and the picker is inside a location; the config action shows only
     * when it is not. Visibility changes apply only when both select items are found in the menu.
     */
    protected void setActionBar(String locName, boolean selectionEnabled) {
        mCurrentLocName = locName;
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Photoselection! (Title: " + getRString(R.string.choose_photos) + ")");
        getActionbarConfigurator().clear();
        if (mFilePicker != null) {
            // The up arrow routes to the same back handling as the hardware button.
            getActionbarConfigurator().setHierarchyUpAction(item -> dispatchBackButtonClick());
        }

        getActionbarConfigurator().setTitle(locName)
                .setActionbarMenu(R.menu.menu_photoselection)
                .addAction(R.id.action_select_all, item -> mFilePicker.selectAllInCurrentLocation())
                .addAction(R.id.action_deselect_all, item -> mFilePicker.deselectAllInCurrentLocation())
                .addAction(R.id.action_config, item -> SourceManager.showSettingsDialog((ContextProvider) mController, null))
                .setListenerOnCreateOptionsMenu((Menu menu) -> {
                    if (menu != null) {
                        if (menu.findItem(R.id.action_select_all) != null && menu.findItem(R.id.action_deselect_all) != null) {

                            menu.findItem(R.id.action_select_all).setVisible(selectionEnabled && mFilePicker.getCurrentLocation().isPresent());
                            menu.findItem(R.id.action_deselect_all).setVisible(selectionEnabled && mFilePicker.getCurrentLocation().isPresent());
                            menu.findItem(R.id.action_config).setVisible(!mFilePicker.getCurrentLocation().isPresent());
                        }
                    }
                }).apply();
    }

    protected ListenableFuture setSelectedFiles(final Collection<Id> ids) {

        // Runs in the background: it clears the picker selection, then selects each id and
        // publishes progress on the main thread as each selection finishes. Example: with 4 ids,
        // the published values are 0.25, 0.5, 0.75 and 1.0.
        ListenableProgressFuture f = GCD.submit("setSelectedFiles", new ProgressCallable<Float, Object>() {

            @Override
            public Object call() throws Exception {

                List<Task> aggregates = new ArrayList<>();
                // The pre-completed seed task ensures withAll always gets at least one task, even
                // when ids is empty.
                aggregates.add(Task.create(std.Result.none()));

                final AtomicInteger counter = new AtomicInteger(0);
                // A float, so the progress division yields a fraction instead of integer division.
                final float size = ids.size();

                mFilePicker.getSelection().deselectAll();
                for (Id id : ids) {

                    // files from the hash resources are selected by their local file
                    if (id.getDataSourceId().equals("hr")) {
                        // Only the local variable is replaced; the stored selection below still
                        // uses the original ids.
                        id = getLocalFile(id);
                    }

                    aggregates.add(mFilePicker.getSelection().select(id).whenDone(Exec.inMain(), r -> {
                        publishProgress(counter.incrementAndGet() / size);
                        return std.Result.none();
                    }));
                }

                Task allDone = Task.withAll(Exec.inBackground(), done -> std.Result.none(), aggregates.toArray(new Task[aggregates.size()]));

                // Once every selection finishes, the stored set becomes a TreeSet of the requested
                // ids and the bar is refreshed. The background call waits for this step before
                // returning.
                allDone.whenDone(Exec.inMain(), result -> {
                    updateUI(mSelectedFiles = new TreeSet<Id>(ids));
                    return std.Result.none();
                }).await();
                return null;
            }
        });

        // Any future already attached is dismissed before this one is attached, non-cancelable,
        // with a progress delay of 500.
        mController.getFutureManager().dismiss();

        mController.getFutureManager().prepare(f).setCancelable(false).setProgressDelay(500).attach();

        return f;
    }

    /**
     * Builds a mediastore id from the Base64 of the local file's parent directory path plus the
     * file name. If the hash resource has no local file, the input id is returned unchanged.
     */
    private Id getLocalFile(Id id) {
        DataSourceHashResources hr = (DataSourceHashResources) SM.get().getDataSourcePool().getDataSource("hr").get();
        std.Result<File, DSErr> f = hr.getLocalFile(id);
        if (f.isOk()) {
            return Id.create("mediastore", Base64.encode(f.get().getParentFile().getAbsolutePath().getBytes()), f.get().getName());
        } else {
            return id;
        }
    }

    public IFilePicker getFilepicker() {
        return mFilePicker;
    }

    public void onAlienRestoreHistory() {
        // Selection and baseline are set to the same set of the project's current prints, so
        // updateProject finds nothing to add or remove. Forcing skips the bar-visibility check.
        mSelectedFiles = mFilesAlreadyInWorkingProject = mWorkingProject.getAbstraction(PrintsEditor.class).get().groupById().keySet();
        goToNextState(true);
    }

    /**
     * Hook called after mSelectedFiles has been updated for a deselect event; does nothing by
     * default.
     */
    protected void onFilesDeselected(IFileSelection selection, List<DTOContainer> files) {
    }

    /**
     * Hook called after mSelectedFiles has been updated for a select event; does nothing by
     * default.
     */
    protected void onFilesSelected(IFileSelection selection, List<DTOContainer> files) {
    }

    /**
     * Subclasses can return false to keep the bar visible at zero items, which also keeps the
     * forward button usable then.
     */
    protected boolean hideBottomBarOnZeroItems() {
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }
}
