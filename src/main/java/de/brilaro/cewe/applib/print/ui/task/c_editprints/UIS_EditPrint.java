/*
 * Shows one photo of a print project at a time in a slider, with a number row per print format
 * below it (or beside it in landscape), and keeps the project's prints in step with those rows.
 * The constructor fills mPrintIds from the editor's groups and indexes every existing print in
 * mModelHash by a 64-bit key made from its resource id and article id. When the focused photo
 * changes, the rows are written back into that map and the project editor for the old photo, and
 * the new photo's quantities are read out and shown. That hand-off runs as a chain of tasks across
 * a waiting thread, the main thread and a single worker, guarded by mSwitchPrintLock and
 * mSwitchingCounter. Delete, apply-to-all and leaving the state check or wait for that guard
 * before touching the same model.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewChooseNumber;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewEditPhotos;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SingleTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

/**
 * Base Class for photo prints. Uses {@link ViewEditPhotos} as image carousel and defines the way of interaction with
 * {@link ViewEditPhotos} during different project models.
 */
public class UIS_EditPrint<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {
    /**
     * Slider of photos; its model is mPrintIds, and its selected position is the index used to
     * find the photo whose rows are shown.
     */
    private ViewEditPhotos mViewPhotoSlider;
    private CWProjectAbstractPrints mProject;
    private List<PrintType> mFormats;
    private LinearLayout mChooseNumberLayout;
    /**
     * Resource ids of the photos, in the order of the editor's groupById() keys; rebuilt by
     * updateView and shared with the slider.
     */
    private ArrayList<Id> mPrintIds;

    /**
     * Single worker that runs the model read and write step of a focus switch off the main thread.
     */
    private Executor mExecutor = Exec.from(new SingleTaskExecutor(new NamedThreadFactory("switching model", 5)));
    /**
     * Held from the moment a focus switch gets through its wait until its last main-thread step
     * ends; runWhenNoSwitch takes it too, so the two never edit the model together.
     */
    private FlatLock mSwitchPrintLock = new FlatLock();
    /**
     * One thread whose only job is to block on mSwitchPrintLock, so the main thread never waits
     * for it.
     */
    private ExecutorService mWaitExecutor = Exec.newFixedThreadPool(1, "waitForSwitch", 1);
    /**
     * Cleared by delete and by the up action, so that leaving the state through those paths skips
     * the automatic save.
     */
    private boolean mNeedsSave = true;
    /**
     * Prints of the project keyed by getModelHash(resource, articleId); it is the lookup that the
     * rows read from and write to.
     */
    private HashMap<Long, Print> mModelHash = new HashMap<>();
    private TextView mButtonAddFormat;
    private LinearLayout mViewSettings;
    /**
     * Counts focus switches that have been requested but not finished; raised before the lock is
     * even taken, so checks see a pending switch at once.
     */
    private AtomicInteger mSwitchingCounter = new AtomicInteger(0);

    /**
     * Starts at position 0 with no formats, so no number rows are built and the add-format button
     * does nothing.
     */
    public UIS_EditPrint(UICtrl ctrl, CWProjectAbstractPrints project, String taskid, View... activeViews) throws
            SwitchingException {
        this(ctrl, project, taskid, 0, new ArrayList<PrintType>(), activeViews);

    }

    public UIS_EditPrint(UICtrl ctrl, CWProjectAbstractPrints project, String taskid, int position,
                         List<PrintType> formats,
                         View... activeViews) throws SwitchingException {

        super(ctrl, taskid, activeViews);
        mProject = project;
        mFormats = formats;


        // Throws rather than continue, since every later step reads the project model through
        // get().
        mPrintIds = new ArrayList<>();
        if (!mProject.getModel().isPresent()) {
            throw new NullPointerException("No Project!");
        }

        // The slider's list holds one id per photo group, while the map below holds one entry per
        // print, so a photo with two formats gives two map entries.
        mPrintIds.addAll(mProject.getEditor().groupById().keySet());
        for (Print print : mProject.getModel().get().prints()) {
            putIntoModel(print);

        }

        setActionbarTitle(null, null);

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);

        // When the slider reports a photo replaced, the editor swaps the resource and the slider
        // is rebuilt at its current position.
        mViewPhotoSlider = new ViewEditPhotos(ctrl, mProject, mFormats, mModelHash, (oldId, newId) -> {
            updateId(oldId, newId);
        });

        mViewPhotoSlider.setModel(mPrintIds, position);
        mViewPhotoSlider.registerOnChangeItemListener(new IViewFileList.ViewTypeSlideListHorz.Listener() {
            @Override
            public void onViewChanged(Integer previousViewIndex, int newViewIndex) {
                // previousViewIndex may be null; onSwitchedFocusedPrint then skips writing back
                // the old rows.
                onSwitchedFocusedPrint(previousViewIndex, newViewIndex);

            }

            @Override
            public void onViewClicked(View view, int index) {

            }
        });
        addView(mViewPhotoSlider);

        ScrollView scrollView = new ScrollView(getContext());

        LinearLayout rootLayout = new LinearLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxWidth = UIProperties.dipToPix(400, 350);

                // limit the width unless the customization forbids it
                int nuWithSpec = MeasureSpec.getSize(widthMeasureSpec);
                // Forces an exact width, so the rows fill either the capped width or the full
                // width given.
                if (nuWithSpec > maxWidth && !getCEWE().getModule(CWMCustomization.class).isCustHartlauer()) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(nuWithSpec, MeasureSpec.EXACTLY);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        rootLayout.setOrientation(LinearLayout.VERTICAL);


        rootLayout.setGravity(Gravity.CENTER);
        mChooseNumberLayout = new LinearLayout(mContext);
        mChooseNumberLayout.setGravity(Gravity.CENTER);
        mChooseNumberLayout.setOrientation(LinearLayout.VERTICAL);
        mChooseNumberLayout.setId(Compat.generateViewId());


        // Each format adds a ViewChooseNumber followed by a one-pixel spacer, so rows sit at even
        // child indices 0, 2, 4 and spacers at odd ones; the i * 2 lookups further down depend on
        // this order.
        for (int i = 0; i < mFormats.size(); i++) {
            PrintType format = mFormats.get(i);
            View spacer = new View(getContext());
            ViewChooseNumber vcn = new ViewChooseNumber(mContext,
                    item -> {
                        spacer.setVisibility(item);
                        updateFormatButtons();
                    });
            vcn.setContent(format.getName(), 0, false);
            // The tag is the format id; it is how rows are found and how their article id is
            // passed to the model.
            vcn.setTag(format.getId());
            int padding = UIProperties.GetPadding();
            // Only the first row gets doubled top padding, and only on tablets.
            if (i == 0) {
                padding = UIProperties.IsScreenTablet() ? UIProperties.GetPadding() * 2 : UIProperties.GetPadding();
            }
            vcn.setPadding(0, padding, 0, UIProperties.GetPadding());
            // Tapping a row's name opens the format dialog preset to this format; if another,
            // empty row is chosen there, it receives this row's count and this row is reset to
            // zero with its minimum lifted, moving the quantity over.
            vcn.setOnClickFormatNameListener(view -> {
                createAddFormatDialog(vcn.getCurrentNumber(), groupId -> {
                    vcn.setMinimumValue(0);
                    vcn.setNumber(0);
                }, format.getId());
            });
            mChooseNumberLayout.addView(vcn);

            spacer.setBackgroundColor(Color.LTGRAY);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1));
            mChooseNumberLayout.addView(spacer, spacerParams);

        }
        rootLayout.addView(mChooseNumberLayout);

        mButtonAddFormat = new TextView(getContext());
        mButtonAddFormat.setText(R.string.button_add_format);
        mButtonAddFormat.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? de.brilaro.cewe.applib.core.R.style
                .TextAppearance_Medium : de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
        mButtonAddFormat.setTextColor(getContext().getResources().getColor(R.color.href));

        mButtonAddFormat.setOnClickListener(v -> {
            // With no formats there is nothing to add, so the tap is ignored.
            if (mFormats.size() > 0) {
                createAddFormatDialog(1, null, null);
            }
        });
        mButtonAddFormat.setId(Compat.generateViewId());
        LinearLayout.LayoutParams hrefParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hrefParams.gravity = Gravity.CENTER;
        hrefParams.setMargins(0, UIProperties.dipToPix(15), 0, 0);
        rootLayout.addView(mButtonAddFormat, hrefParams);

        TextView buttonApplyAll = new TextView(getContext());
        buttonApplyAll.setText(R.string.uis_editprint_apply_all);
        buttonApplyAll.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? de.brilaro.cewe.applib.core.R.style
                .TextAppearance_Medium : de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
        buttonApplyAll.setTextColor(getContext().getResources().getColor(R.color.href));

        buttonApplyAll.setOnClickListener(v -> {
            applySettingsToAll();
        });
        buttonApplyAll.setId(Compat.generateViewId());
        LinearLayout.LayoutParams buttonAllParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonAllParams.gravity = Gravity.CENTER;
        buttonAllParams.setMargins(0, UIProperties.dipToPix(15), 0, 0);
        rootLayout.addView(buttonApplyAll, buttonAllParams);




        // Only for this project model kind an extra hint text is shown under the buttons.
        if (mProject.getProjectModelKind().equals("PHOTO_DESK_XTCI")) {
            TextView textViewInfo = new TextView(mContext);
            textViewInfo.setText(mContext.getString(R.string.ph_variable_length));
            textViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textViewInfo.setPadding(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());
            textViewInfo.setTextColor(mContext.getResources().getColor(R.color.text_light));
            textViewInfo.setGravity(Gravity.LEFT);

            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llparams.topMargin = UIProperties.GetMargin();
            rootLayout.addView(textViewInfo, llparams);

        }


        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER);
        layout.addView(rootLayout);
        scrollView.addView(layout);
        scrollView.setId(Compat.generateViewId());
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mViewSettings = new LinearLayout(mContext);

        mViewSettings.setGravity(Gravity.CENTER);
        mViewSettings.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        mViewSettings.setPadding(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());
        addView(mViewSettings);

    }

    /**
     * Opens a dialog listing the formats and, on OK, gives `number` to the checked format's row if
     * that row is still at zero. An add request passes number 1 and no listener; a row-name tap
     * passes the row's count, a listener that clears that row, and its format id to preselect. A
     * chosen row that already has a count is left as is and the listener is not called.
     */
    private void createAddFormatDialog(int number, ViewAddFormat.OnGroupClickedListener listener, String formatIdToCheck) {
        // A format is offered as available when its row exists and is hidden (GONE); unknown ids
        // count as not available.
        ViewAddFormat viewAddFormat = new ViewAddFormat(getContext(), mFormats, formatId -> {
            ViewChooseNumber vcn = getViewChooseNumberForFormatId(formatId);
            if (vcn == null) {
                return false;
            }
            return vcn.getVisibility() == View.GONE;
        });


        DialogBuilderContent.SizeSpecDlg sizeSpec = DialogBuilderContent.SizeSpecDlg.contentMaxWidth(600);
        sizeSpec.setContentMinWidth(UIProperties.dipToPix(500));
        DialogBuilderContent builder = Dlg.buildContent(getContext());
        builder.setContentPadding(UIProperties.GetPadding() * 2);
        builder.setSizeSpec(sizeSpec);
        if (formatIdToCheck == null) {
            builder.setTitle(R.string.button_add_format);
        } else {
            builder.setTitle(R.string.st_tile_format_selection);
        }

        builder.addButtonOk(dialog -> {
            String formatId = viewAddFormat.getCheckedFormatId();
            ViewChooseNumber vcn = getViewChooseNumberForFormatId(formatId);
            if (vcn != null && vcn.getCurrentNumber() == 0) {
                vcn.setNumber(number);
                if (listener != null) {
                    listener.onGroupClicked(formatId);
                }
            }
            dialog.dismiss();
        });


        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(viewAddFormat);
        builder.setContent(scrollView);
        Dialog dialog = builder.create();
        dialog.show();

        // The radio button is checked only after show(), following the dialog being built and
        // shown.
        if (formatIdToCheck == null) {
            viewAddFormat.checkFirstAvailable();
        } else {
            viewAddFormat.checkRadioButtonForFormatId(formatIdToCheck);
        }

    }

    @Nullable
    private ViewChooseNumber getViewChooseNumberForFormatId(String id) {

        ViewChooseNumber viewToReturn = null;
        for (int i = 0; i < mChooseNumberLayout.getChildCount(); i++) {
            View childAt = mChooseNumberLayout.getChildAt(i);
            if (childAt.getTag() != null && childAt instanceof ViewChooseNumber && childAt.getTag().equals(id)) {
                viewToReturn = (ViewChooseNumber) childAt;
            }
        }
        return viewToReturn;
    }

    /**
     * Recounts the visible rows and resets every row to minimum 0 with its name tappable. If
     * exactly one row is visible, its minimum becomes 1, so the last shown format cannot drop to
     * zero; for example with three formats and only one shown, that one row cannot go below 1.
     * When all formats are visible, nothing is left to add, so the add button is greyed and
     * disabled and the name taps are turned off.
     */
    private void updateFormatButtons() {
        ViewChooseNumber firstAvailableVcn = null;
        int counter = 0;
        for (PrintType format : mFormats) {
            ViewChooseNumber viewByTag = getViewChooseNumberForFormatId(format.getId());
            if (viewByTag != null) {
                if (viewByTag.getVisibility() == View.VISIBLE) {
                    counter++;
                    firstAvailableVcn = viewByTag;
                }
                viewByTag.setMinimumValue(0);
                viewByTag.setEnableFormatNameView(true);
            }
        }
        if (firstAvailableVcn != null && counter == 1) {
            firstAvailableVcn.setMinimumValue(1);
        }

        if (counter == mFormats.size()) {
            if (mButtonAddFormat != null) {
                mButtonAddFormat.setEnabled(false);
                mButtonAddFormat.setTextColor(Color.LTGRAY);
            }
            for (PrintType format : mFormats) {
                ViewChooseNumber viewByTag = getViewChooseNumberForFormatId(format.getId());
                if (viewByTag != null) {
                    viewByTag.setEnableFormatNameView(false);
                }
            }
        } else {
            if (mButtonAddFormat != null) {
                mButtonAddFormat.setEnabled(true);
                mButtonAddFormat.setTextColor(getContext().getResources().getColor(R.color.href));
            }
        }

    }

    /**
     * Swaps the resource in the editor, then rebuilds the slider's ids at the same selected
     * position and refreshes the options menu.
     */
    private void updateId(Id oldId, Id newId) {
        mProject.getEditor().replaceResource(oldId, newId);
        updateView();

    }

    private void updateView() {
        mPrintIds.clear();
        mPrintIds.addAll(mProject.getEditor().groupById().keySet());
        mViewPhotoSlider.setModel(mPrintIds, mViewPhotoSlider.getSelectedPosition());

        ((UIController) mController).getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns 0 when the map holds no print for this resource and article.
     */
    private int getNrOfArticlesWithId(Id id, String articleId) {
        Print print = getInModel(id, articleId);
        if (print != null) {
            return print.quantity().get();
        } else {
            return 0;
        }

    }

    /**
     * Combines the hash of the resource id (upper 32 bits) with the hash of the article id.
     */
    long getModelHash(Id id, String articleId) {
        // The mask keeps a negative article hash from sign-extending into the upper half; for
        // example id hash 1 and article hash -1 give 0x00000001FFFFFFFF. Pairs with equal hashes
        // share one key, so one replaces the other in the map.
        return ((long) id.hashCode() << 32) | (articleId.hashCode() & 0xFFFFFFFFL);
    }

    Print getInModel(Id id, String articleId) {
        Long hash = getModelHash(id, articleId);
        return mModelHash.get(hash);

    }

    void removeFromModel(Id id, String articleId) {
        Long hash = getModelHash(id, articleId);
        mModelHash.remove(hash);

    }

    void putIntoModel(Print print) {
        Long hash = getModelHash(print.resource().get(), print.articleId().get());
        mModelHash.put(hash, print);
    }

    /**
     * A count of zero removes an existing print from both the editor and the map. A positive count
     * for a missing print appends it when the editor already groups this resource, otherwise
     * inserts it at the photo's index in mPrintIds, or appends it if the id is not listed. A count
     * of zero for a missing print changes nothing.
     */
    private void setNrOfArticlesWithId(Id id, String articleId, int i) {
        Print print = getInModel(id, articleId);

        if (print != null) {
            print.quantity().set(i);
            if (i == 0) {
                mProject.getEditor().removePrint(print.id().get());
                removeFromModel(id, articleId);
            }
        } else {
            if (i > 0) {
                if (mProject.getEditor().groupById().keySet().contains(id)) {
                    addPrintToTheEnd(id, articleId, i);
                    return;
                }
                int indexToAddTo = -1;

                for (int u = 0; u < mPrintIds.size(); u++) {
                    if (mPrintIds.get(u).equals(id)) {
                        indexToAddTo = u;
                        break;
                    }
                }
                if (indexToAddTo != -1) {
                    mProject.getEditor().addPrintToPosition(id, articleId, i, indexToAddTo);
                    // The print at indexToAddTo in the project's list is taken as the one just
                    // inserted, so its index in that list is assumed to match the photo's index in
                    // mPrintIds.
                    Print printAtPosition = new ArrayList<>(mProject.getModel().get().prints().get()).get(indexToAddTo);
                    putIntoModel(printAtPosition);
                } else {
                    addPrintToTheEnd(id, articleId, i);
                }


            }
        }
    }

    /**
     * The last print of the list is taken to be the one addPrint just created and is indexed in
     * the map.
     */
    private void addPrintToTheEnd(Id id, String articleId, int i) {
        mProject.getEditor().addPrint(id, articleId, i);
        List<Print> prints = mProject.getModel().get().prints().get();
        putIntoModel(prints.get(prints.size() - 1));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        ((UIController) mController).getWidth();
        ((UIController) mController).getHeight();

        // Portrait stacks the slider on top and the settings below it; landscape places them side
        // by side, both starting at the top t.
        if (!isLandscape()) {
            mViewPhotoSlider.layout(0, t, 0 + mViewPhotoSlider.getMeasuredWidth(), t + mViewPhotoSlider
                    .getMeasuredHeight());
            mViewSettings.layout(0, t + mViewPhotoSlider.getMeasuredHeight(), 0 + mViewSettings.getMeasuredWidth(), t
                    + mViewPhotoSlider.getMeasuredHeight() + mViewSettings.getMeasuredHeight());
        } else {
            mViewPhotoSlider.layout(0, t, 0 + mViewPhotoSlider.getMeasuredWidth(), t + mViewPhotoSlider
                    .getMeasuredHeight());
            mViewSettings.layout(0 + mViewPhotoSlider.getMeasuredWidth(), t, 0 + mViewPhotoSlider.getMeasuredWidth() +
                    mViewSettings.getMeasuredWidth(), t + mViewSettings.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        // Portrait gives the slider full width and 40 percent of the height, the settings the
        // rest; for h = 1000 that is 400 and 600. Landscape halves the width and gives both full
        // height; for w = 1001 the slider gets 500 and the settings 501.
        if (!isLandscape()) {
            int pmw = (int) (w * 1.f);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pmw, View.MeasureSpec.EXACTLY);
            int pmh = (int) (h * 0.4f);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(pmh, View.MeasureSpec.EXACTLY);
            mViewPhotoSlider.measure(widthMeasureSpec, heightMeasureSpec);

            int smh = h - pmh;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(smh, View.MeasureSpec.EXACTLY);
            mViewSettings.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int pmw = (int) (w * 0.5f);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pmw, View.MeasureSpec.EXACTLY);
            int pmh = h;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(pmh, View.MeasureSpec.EXACTLY);
            mViewPhotoSlider.measure(widthMeasureSpec, heightMeasureSpec);

            int smw = w - pmw;
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(smw, View.MeasureSpec.EXACTLY);
            mViewSettings.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void release() {
        // The slider is destroyed before the base class releases its state.
        mViewPhotoSlider.destroy();
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(final Runnable switchStateRunnable) {
        // The shown rows are written to the model only if no focus switch is pending and a photo
        // is selected; during a switch that switch writes them back itself.
        if (!mSwitchPrintLock.isLocked() && mSwitchingCounter.get() <= 0 && mViewPhotoSlider.getSelectedPosition() >= 0) {
            uiToModel(mPrintIds.get(mViewPhotoSlider.getSelectedPosition()));
        }
        // The state change runs on the main thread only after the save task has finished, whatever
        // its result, and true is returned at once.
        leaveStateWithCurrentSettings().whenDone(Exec.inMain(), result -> {
            switchStateRunnable.run();
            return Result.none();
        });



        return true;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToPriorUIState();
        return true;
    }

    public void backOnUndo() {
        goBackToPriorUIState();

    }

    /**
     * Called by the slider for each focus change. It waits for the lock on mWaitExecutor, disables
     * the rows on the main thread, then on mExecutor saves the old photo's rows and reads the new
     * photo's quantities, and finally shows them on the main thread. Each step passes an error
     * result on instead of running its own work.
     */
    private Task onSwitchedFocusedPrint(Integer previousViewIndex, int newViewIndex) {
        // Raised before the task is queued, so releasePriorStateChange and runWhenNoSwitch see the
        // switch even while it is still waiting for the lock.
        mSwitchingCounter.incrementAndGet();
        return Task.create(mWaitExecutor, () -> {
            try {
                mSwitchPrintLock.lock();

                return Result.none();
            } catch (InterruptedException e) {
                // An interrupted wait becomes an error result, which the worker step passes
                // straight on.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
        }).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                mChooseNumberLayout.setEnabled(false);

            }
            return result;
        }).whenDone(mExecutor, result -> {
            if (!result.isOk()) {
                return Result.err(result.getErr());
            }


            // The old photo's rows are saved before the new photo's quantities are read, so the
            // rows still show the old photo's numbers at this point.
            if (previousViewIndex != null) {
                uiToModel(mPrintIds.get(previousViewIndex));
            }

            ResSwitchPrint res = new ResSwitchPrint();
            res.quantities = getQuantitiesFromUI(mPrintIds.get(newViewIndex));

            return Result.ok(res);
        }).whenDone(Exec.inMain(), result -> {
            try {
                if (result.isOk()) {
                    modelToUI(result.get().quantities);
                }

                setActionbarTitle(newViewIndex, result.get().readablePath);

                return Result.none();
            } finally {
                mSwitchingCounter.decrementAndGet();
                mSwitchPrintLock.unlock();
            }
        }).logErr();
    }


    /**
     * Reads counts from the model map, not from the views: the array has one slot per child, and
     * slot i takes the row at child 2 * i. For formats A and B the children are A, spacer, B,
     * spacer, so slot 0 is A, slot 1 is B; slots 2 and 3 point past the last child, which
     * getChildAt answers with null, and stay 0.
     */
    private int[] getQuantitiesFromUI(Id id) {
        int quantities[] = new int[mChooseNumberLayout.getChildCount()];

        for (int i = 0; i < quantities.length; i++) {
            View viewAtPos = mChooseNumberLayout.getChildAt(i * 2);
            if (viewAtPos instanceof ViewChooseNumber) {
                String tag = (String) viewAtPos.getTag();
                quantities[i] = getNrOfArticlesWithId(id, tag);
            }


        }
        return quantities;

    }

    /**
     * Uses the same even-index stepping as the other loops, so only rows are zeroed and spacers
     * are skipped.
     */
    private void setAllQuantitiesToZero() {
        for (int i = 0; i < mChooseNumberLayout.getChildCount(); i++) {
            View viewAtPos = mChooseNumberLayout.getChildAt(i * 2);
            if (viewAtPos instanceof ViewChooseNumber) {
                ((ViewChooseNumber) viewAtPos).setNumber(0);
            }
        }


    }

    /**
     * Slot i of quantities goes to the row at child 2 * i, which matches the order
     * getQuantitiesFromUI filled it in.
     */
    private void modelToUI(int[] quantities) {
        int quantity;

        for (int i = 0; i < mChooseNumberLayout.getChildCount(); i++) {
            View viewAtPos = mChooseNumberLayout.getChildAt(i * 2);
            if (viewAtPos instanceof ViewChooseNumber) {
                quantity = quantities[i];
                ((ViewChooseNumber) viewAtPos).setNumber(quantity);
            }
        }
    }

    /**
     * Writes each row's current number into the model for the photo id, which may add, change or
     * remove prints.
     */
    private void uiToModel(Id id) {
        for (int i = 0; i < mChooseNumberLayout.getChildCount(); i++) {
            View viewAtPos = mChooseNumberLayout.getChildAt(i * 2);
            if (viewAtPos instanceof ViewChooseNumber) {
                setNrOfArticlesWithId(id, (String) viewAtPos.getTag(), ((ViewChooseNumber) viewAtPos)
                        .getCurrentNumber());
            }
        }
    }

    private void applySettingsToAll() {
        runWhenNoSwitch(this::applyRowsToAll);
    }

    /**
     * Runs the action on the main thread at once, or, while a focus switch is in flight, after it: the switch edits
     * the model map and the project on its own thread.
     */
    private void runWhenNoSwitch(Runnable action) {
        if (!mSwitchPrintLock.isLocked() && mSwitchingCounter.get() <= 0) {
            action.run();
            return;
        }
        Task.create(mWaitExecutor, () -> {
            try {
                mSwitchPrintLock.lock();
                return Result.none();
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
        }).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                try {
                    action.run();
                } finally {
                    mSwitchPrintLock.unlock();
                }
            }
            return result;
        }).logErr();
    }

    /**
     * Copies the rows now shown onto every photo, then records a history version and returns to
     * the list.
     */
    private void applyRowsToAll() {
        for (Id id : mPrintIds) {
            uiToModel(id);
        }

        goBackWithSnackbarEnabled(mContext.getResources().getString(R.string.ph_applied_format));
    }

    /**
     * A negative index, such as no selection, does nothing; otherwise the removal waits for any
     * running focus switch.
     */
    private void deleteItem(int indexToDelete) {

        if (indexToDelete < 0) {
            return;
        }
        runWhenNoSwitch(() -> removeItem(indexToDelete));
    }

    private void removeItem(int indexToDelete) {
        // Saving is turned off so leaving this state does not save automatically after the
        // removal.
        mNeedsSave = false;
        Id id = mPrintIds.get(indexToDelete);
        int idHashCode = id.hashCode();
        // Keys are collected first and removed after the loop, so the map is not changed while it
        // is being iterated.
        ArrayList<Long> indeces = new ArrayList(8);
        for (Map.Entry<Long, Print> entry : mModelHash.entrySet()) {
            Long hash = entry.getKey();
            // The shift is signed, so a negative id hash also matches; any key whose upper 32 bits
            // equal this id's hash counts as one of its prints.
            if (idHashCode == hash >> 32) {
                getProject().getEditor().removePrint(entry.getValue().id().get());
                indeces.add(entry.getKey());
            }


        }
        for (Long index : indeces) {
            mModelHash.remove(index);
        }
        // The rows are zeroed so a later uiToModel for this photo finds zeros and adds nothing
        // back.
        setAllQuantitiesToZero();

        goBackWithSnackbarEnabled(mContext.getResources().getString(R.string.ph_removed_photo));
    }

    private void goBackWithSnackbarEnabled(final String msg) {
        // The history version is pushed before the switch back to the list with the message.
        mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), msg);
        ProjectSpecifics.switchToUISPrintList(
                UIStates.UIDirection.Backward,
                (UIController) mController,
                "went back with snackBarText: " + msg,
                mProject, false, true, msg);
    }


    /**
     * Both arguments are ignored; the title is always the print list title.
     */
    private void setActionbarTitle(Integer position, String readablePath) {
        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
    }

    private void setActionbarTitle(String title) {
        // The up action clears mNeedsSave before going back, so that leaving this way does not
        // save automatically.
        getActionbarConfigurator()
                .setHierarchyUpAction(title, item -> {
                    mNeedsSave = false;
                    goBackUpAction();
                })
                .showNext(new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem item) {

                    }
                })
                .setActionbarMenu(R.menu.menu_action_delete)
                .addAction(R.id.action_delete, (item) -> {
                    // Delete acts only when the slider has a selection.
                    if (mViewPhotoSlider.getSelectedPosition() >= 0) {
                        deleteItem(mViewPhotoSlider.getSelectedPosition());
                    }
                })
                .apply();
    }

    /**
     * Destroys the slider, then saves on a background thread with the automatic kind only when a
     * project exists and mNeedsSave is still set; otherwise it finishes with an empty result.
     */
    private Task<None> leaveStateWithCurrentSettings() {
        mViewPhotoSlider.destroy();
        return Task.create(Exec.inBackground(), () -> {
            if (mProject != null && mNeedsSave) {
                return mProject.save(CWProject.SafeKind.Auto);
            }
            return Result.none();
        }).logErr();

    }

    public CWProjectAbstractPrints getProject() {
        return mProject;
    }

    /**
     * Carries the new photo's quantities from the worker step to the last main-thread step of a
     * focus switch.
     */
    private class ResSwitchPrint {
        int[] quantities;
        String readablePath;

    }

    /**
     * Asks whether the row for a given format id is available.
     */
    interface ProviderFormatViewAvailability {
        boolean isViewWithFormatIdAvailable(String formatId);
    }
}
