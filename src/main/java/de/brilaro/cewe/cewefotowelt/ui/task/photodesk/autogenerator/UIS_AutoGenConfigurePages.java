package de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.views.sliderbar.AdapterConfigurePages;
import de.brilaro.cewe.cewefotowelt.ui.views.sliderbar.ISliderBar;
import de.brilaro.cewe.cewefotowelt.ui.views.sliderbar.ViewSliderBar;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.concurrent.FlatLock;

public class UIS_AutoGenConfigurePages extends AbsUIS<UIController, ActivityCeweFotowelt> {

    /**
     * -1 means no slider position has been chosen yet, and updateBottomBarText returns early while
     * it has this value.
     */
    private int mLastSliderPosition = -1;
    private TextView mInfoText;
    private TextView mWarnings;
    private ViewSliderBar mPagesSelect;
    private ViewGroup mLayout;
    private LinearLayout mContentLinearLayout;
    private ImageView mPreview;
    private ViewPleaseWait mViewPleaseWait;
    /**
     * Preview render in flight. It is cancelled when an uncached page count is chosen or the state
     * is left, and cleared only by the request that is still the latest.
     */
    private ListenableFuture<Bitmap> mPreviewFuture;
    /**
     * Incremented once per uncached preview request. Callbacks compare the value they captured
     * with the current one, so only the newest request may touch the views.
     */
    private AtomicInteger mPreviewSequence = new AtomicInteger();
    /**
     * Maps a total page count to its rendered preview. Results are stored even for superseded
     * requests, and nothing in this class evicts them.
     */
    private HashMap<Integer, Bitmap> mBitmapCache;
    private Bitmap mBitmapLoading;
    /**
     * Held from a next or back click until the state switch or the generation ends, so a second
     * tap cannot start another navigation.
     */
    private FlatLock mGoToNextLock = new FlatLock();
    /**
     * Settings shared with the autogenerator. They may be replaced by a restored copy in
     * loadLastState, and selectPageCount writes the chosen page count into them.
     */
    private InfoAssistent mSettings;
    /**
     * File picker location. After generation it is copied into the new project's editor settings,
     * and it is passed back to the previous state on back.
     */
    private Optional<IFilePicker.LocationSettings> mFilepickerUISettings;
    private LayoutProvider.LayoutFilterRef mFilterRef;
    private AdapterConfigurePages mAdapterConfigurePages;
    /**
     * Project-generation future. It is set in goToNextState and cancelled and nulled when back is
     * pressed while generation is running.
     */
    private ListenableFuture wizardFuture;
    private ViewBottomActionBar mBottomBar;

    /**
     * With lastState true, the top saved entry is popped and its settings replace the arguments;
     * otherwise the top entry is popped and thrown away. Either way one entry leaves the stack.
     */
    public UIS_AutoGenConfigurePages(UIController controller, InfoAssistent settings, Optional<IFilePicker.LocationSettings> ui, LayoutProvider.LayoutFilterRef layoutFilterRef, boolean lastState) throws SwitchingException {
        super(controller, UIS_AutoGenConfigurePages.class.getSimpleName());
        mSettings = settings;
        mFilepickerUISettings = ui;
        //no restore -> no last state
        if(lastState) {
            // Runs before the adapter is built, so the adapter is constructed with the restored
            // settings rather than the ones passed in.
            loadLastState();
        }
        else {
            deleteLastState();
        }

        // The adapter supplies, for each slider position, a total page count and a price.
        mAdapterConfigurePages = new AdapterConfigurePages(controller, mSettings);
        mFilterRef = layoutFilterRef;
        // A null filter reference falls back to the filters loaded from the resources module.
        if (layoutFilterRef == null) {
            mFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();
        }
        mBitmapCache = new HashMap<>();
        if (mBitmapLoading == null) {
            mBitmapLoading = BitmapFactory.decodeResource(controller.getResources(), R.drawable.spinner_76_inner_holo);
        }

        try {
            // Reads the photos-per-page limits for this article. The maximum arrives as a non-int
            // value and is cast to int. A missing article is rethrown unchecked, so the state is
            // never built.
            ConstructionManualPhotobook cmph = controller.getCEWE().getModule(CWMResources.class).getFactory().getConstructionManualsProvider().getConstructionManualPhotobook(mSettings.getIdArticle());
            mSettings.setMaxPhotosPerPage((int) cmph.getDesign().getAssistent().getImagesPerPage().getMaxImages());
            mSettings.setDefaultPhotosPerPage(cmph.getDesign().getAssistent().getImagesPerPage().getDefaultImages());
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Must run after the limits above are set. setupPageCountSuggestion divides by the default
        // photos per page, and updateWarnings compares against the maximum.
        initUI();
        addView(mLayout);
        setBackgroundColor(controller.getContext().getResources().getColor(R.color.light_background), false);
    }

    /**
     * Removes the most recently saved state entry, if there is one.
     */
    private void deleteLastState() {
        List<Map> lastProjectMap = new ArrayList<Map>();
        try {
            // A failed load is only logged and leaves the empty list, so nothing is removed or
            // saved.
            lastProjectMap = (List<Map>) loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load properties", e);
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load properties", e);
        }
        Map lastMap = null;
        if(lastProjectMap != null && lastProjectMap.size() > 0) {
            lastMap = lastProjectMap.get(lastProjectMap.size() - 1);
        }
        // Pops only the top entry and writes the shorter list back; for example, [A, B] becomes
        // [A].
        if (lastMap != null) {
            lastProjectMap.remove(lastProjectMap.size() - 1);
            savePropertiesTransient(lastProjectMap);
        }
    }

    private void loadLastState() {
        List<Map> lastProjectMap = new ArrayList<Map>();
        try {
            // Blocks until the stored list is available; on failure the list stays empty and no
            // state is restored.
            lastProjectMap = (List<Map>) loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load properties", e);
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load properties", e);
        }
        Map lastMap = null;
        if(lastProjectMap != null && lastProjectMap.size() > 0) {
            lastMap = lastProjectMap.get(lastProjectMap.size() - 1);
        }
        if (lastMap != null) {
            // These keys must match the ones written in saveLastState, and the casts assume the
            // types stored there.
            mSettings = (InfoAssistent) lastMap.get("infoAssistant");
            mFilepickerUISettings = (Optional<IFilePicker.LocationSettings>) lastMap.get("filepickerSettings");
            // Popping the entry means each saved state is restored once; for example, [A, B]
            // restores B and leaves [A].
            lastProjectMap.remove(lastProjectMap.size() - 1);
            savePropertiesTransient(lastProjectMap);
        }
    }

    /**
     * Pushes the given settings as a new top entry under the keys that loadLastState reads.
     */
    private void saveLastState(InfoAssistent infoAssistent, Optional<IFilePicker.LocationSettings> filePickerSettings) {
        List<Map> lastProjectMap;
        try {
            lastProjectMap = (List<Map>) loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
            // If loading failed, a new single-entry list is saved, replacing whatever was stored
            // before.
            lastProjectMap = null;
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
            lastProjectMap = null;
        }
        if (lastProjectMap == null) {
            lastProjectMap = new ArrayList<>();
        }
        Map newLastMap = new HashMap();
        newLastMap.put("infoAssistant", infoAssistent);
        newLastMap.put("filepickerSettings", filePickerSettings);
        lastProjectMap.add(newLastMap);
        savePropertiesTransient(lastProjectMap);
    }

    /**
     * Syncs the slider with the page count held in the settings. setupPageCountSuggestion stores a
     * suggestion when none was set, and a restored count is kept as is.
     */
    @Override
    protected void onAppear() {
        super.onAppear();
        if (mSettings.getNumTotalPages() > 0) {
            boolean readyToGo = false;
            // The loop does not break, so when several positions share the count, each is applied
            // in turn and the last one wins.
            for (int i = 0; i < mAdapterConfigurePages.getCount(); i++) {
                if (mAdapterConfigurePages.getTotalPages(i) == mSettings.getNumTotalPages()) {
                    mPagesSelect.setPosition(i);
                    selectPageCountNumber(i);
                    readyToGo = true;
                }
            }
            // A positive page count that matches no adapter entry, such as a stale restored value,
            // aborts here.
            if (!readyToGo) {
                throw new RuntimeException("Impossible Page-Count - Not handling Article-Addons correctly?");
            }
        } else {
            // Only reached when the settings hold zero or fewer pages; falls back to the first
            // slider entry.
            selectPageCountNumber(0);
        }
    }

    /**
     * Builds the two-line bottom bar text: the action text in normal style, then the disclaimer at
     * 12dip in white at 0xB2 alpha.
     */
    private Spanned getFormattedTextForBottomBar(String actionText, String disclaimer) {
        // Html.fromHtml turns the <br> into a single newline. The span offsets below assume the
        // action text keeps its length through HTML parsing.
        Spanned SpannableText = Html.fromHtml(String.format("%s<br>%s", actionText, disclaimer));
        int length = SpannableText.length();

        int actionIndex = actionText.length();
        SpannableStringBuilder result = new SpannableStringBuilder(SpannableText);
        AlignmentSpan.Standard actionAlignment = new AlignmentSpan.Standard(
                Layout.Alignment.ALIGN_NORMAL);
        result.setSpan(actionAlignment, 0, actionIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, actionIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Skips the newline. For an action text of length 17, the newline sits at 17 and the
        // disclaimer spans from 18 to the end.
        int disclaimerStartIndex = actionIndex + 1;
        AlignmentSpan.Standard discAlignment = new AlignmentSpan.Standard(
                Layout.Alignment.ALIGN_NORMAL);
        result.setSpan(discAlignment, disclaimerStartIndex, length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int disclaimerFontSize = UIProperties.dipToPix(12);
        result.setSpan(new AbsoluteSizeSpan(disclaimerFontSize), disclaimerStartIndex,
                length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(
                new ForegroundColorSpan(
                        Color.argb(0xB2, 0xFF, 0xFF, 0xFF)),
                disclaimerStartIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    private void selectPageCountNumber(int pos) {
        // Resolves the page count and price of a slider position and applies them.
        selectPageCount(mAdapterConfigurePages.getTotalPages(pos), mAdapterConfigurePages.getItem(pos).getPrice(), pos);
    }

    private void selectPageCount(final int totalPages,  final Money costs, final int selectedPosition) {
        // Recorded first because updateBottomBarText reads this position to look up pages and
        // price.
        mLastSliderPosition = selectedPosition;
        updateConfigText(totalPages);
        // Must precede updateWarnings, which divides the photo count by this value, and the
        // preview request, which reads it from the settings.
        mSettings.setNumTotalPages(totalPages);

        updateBottomBarText();
        updateWarnings();

        // A cached bitmap is shown at once and no new request or sequence number is created.
        if (mBitmapCache.containsKey(totalPages)) {
            mPreview.setImageBitmap(mBitmapCache.get(totalPages));
            mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            // The earlier uncached request is cancelled before a new one starts.
            if (mPreviewFuture != null) {
                mPreviewFuture.cancel(true);
            }
            // Pairs with the block in onCompleted, so assigning the new future and clearing it for
            // a finished request cannot interleave.
            synchronized (mPreview) {
                final int seqNr = mPreviewSequence.incrementAndGet();
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displaymetrics);
                // The preview is a square on the shorter screen side; for example, 1080×1920
                // yields 1080×1080.
                int minSize = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
                // The waiting view is shown in place of the preview until this request completes.
                mViewPleaseWait.setVisibility(View.VISIBLE);
                mPreview.setVisibility(View.INVISIBLE);
                mViewPleaseWait.invalidate();
                mPreview.invalidate();
                mPreviewFuture = Autogenerator.generatePreview(getController(), mSettings, minSize, minSize);
                mPreviewFuture.addCallback(new PostFutureCallback<Bitmap>() {
                    @Override
                    protected void onCompleted(final Bitmap data) {
                        // Cached under this request's page count even when the request is stale,
                        // so returning to that count later needs no re-render.
                        mBitmapCache.put(totalPages, data);

                        // Posted through the controller and dropped if a newer request has started
                        // since.
                        getController().post(() -> {
                            if (seqNr != mPreviewSequence.get()) {
                                return;
                            }
                            mViewPleaseWait.setVisibility(View.INVISIBLE);
                            mPreview.setVisibility(View.VISIBLE);
                            mPreview.setImageBitmap(data);
                            mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        });

                        synchronized (mPreview) {
                            // Only the request that is still the latest clears the field, so a
                            // newer future is never forgotten.
                            if (seqNr == mPreviewSequence.get()) {
                                mPreviewFuture = null;
                            }
                        }
                    }

                    @Override
                    protected void onFailed(Throwable exception) {
                        super.onFailed(exception);
                        // The dialog offers a retry, which repeats selectPageCount with the same
                        // arguments, or going back. Dismissing it as cancelled also goes back.
                        DefaultFutureManager.showExceptionDialog(getController(), exception,
                                () -> selectPageCount(totalPages, costs, selectedPosition),
                                () -> dispatchBackButtonClick(),
                                (dialog, isCancelled) -> {
                                    if (isCancelled) {
                                        dispatchBackButtonClick();
                                    }
                                });
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                    }
                });
                // Progress reporting is only available when the future is a ListenableFutureTask,
                // so the bar is reset to 0 only in that case.
                if (mPreviewFuture instanceof ListenableFutureTask) {
                    mViewPleaseWait.setProgress(0);
                    ((ListenableFutureTask) mPreviewFuture).addCallbackProgress(new FutureProgressCallback<Float, Bitmap>() {
                        @Override
                        public void onProgressUpdate(Float progress) {
                            // only the most recent preview request may update the progress
                            if (seqNr == mPreviewSequence.get()) {
                                mViewPleaseWait.setProgress(progress);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {

                        }

                        @Override
                        public void onSuccess(Bitmap result) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds the price line for the last chosen slider position. It also runs on size changes,
     * so the disclaimer follows the current orientation.
     */
    private void updateBottomBarText() {
        if(mLastSliderPosition == -1) {
            return;
        }

        int totalPages = mAdapterConfigurePages.getTotalPages(mLastSliderPosition);
        Money price = mAdapterConfigurePages.getItem(mLastSliderPosition).getPrice();
        String costs = PriceDisclaimer.getPriceDisclaimer((de.brilaro.cewe.applib.core.ui.UIController) mController,
                PriceDisclaimer.DisclaimerType.NORMAL, false);

        // Formats the page count with a string resource, then appends an en dash and the formatted
        // price.
        String actionBarDescription = String.format(getContext().getResources().getString(R.string.x_pages), totalPages);
        actionBarDescription += " \u2013 " + Formatter.formatMoney(mController.getContext(), price);
        String disclaimer = "";
        // Portrait gets the short disclaimer; any other orientation gets the full one.
        if (mController.getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            disclaimer = PriceDisclaimer.getShortDisclaimer(mController.getContext(), PriceDisclaimer.DisclaimerType.NORMAL, false);
        } else {
            // The full price disclaimer is computed on every call but used only outside portrait.
            disclaimer = costs;
        }
        Spanned formattedText = getFormattedTextForBottomBar(actionBarDescription, disclaimer);
        mBottomBar.setText(formattedText);
    }

    protected void initUI() {
        // Inflated through a SpinnerTheme wrapper so its views pick up that style.
        mLayout = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.SpinnerTheme)).inflate(R.layout.uis_autogen_configure_pages, null);

        ScrollView content = (ScrollView) mLayout.findViewById(R.id.content);
        content.setPadding(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());

        float alttext14dp = UIProperties.pt(10, 9, 7, 6);
        float title24dp = UIProperties.pt(12, 11, 9, 8);

        // The slider is created in code and added into the pages_select frame with the side
        // margins computed below.
        mPagesSelect = new ViewSliderBar(mContext);
        FrameLayout rootSpinner = (FrameLayout) mLayout.findViewById(R.id.pages_select);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPagesSelect.getSolidSizeHeight());
        int margin = UIProperties.dipToPix(100, 30, 5);
        lp.setMargins(margin,UIProperties.dipToPix(50, 30, 15),margin,0);
        rootSpinner.addView(mPagesSelect, lp);

        mInfoText = (TextView) mLayout.findViewById(R.id.info_text);
        // Point units, matching the point sizes from UIProperties.pt.
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PT, alttext14dp);
        mInfoText.setPadding(margin, UIProperties.dipToPix(25, 10, 0), margin, 0);

        mWarnings = (TextView) mLayout.findViewById(R.id.warnings);
        mWarnings.setPadding(margin, UIProperties.GetPadding(), margin, 0);
        mWarnings.setTextSize(TypedValue.COMPLEX_UNIT_PT, alttext14dp);

        mContentLinearLayout = (LinearLayout) mLayout.findViewById(R.id.content_linear_layout);

        TextView title = (TextView) mLayout.findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, title24dp);
        title.setPadding(UIProperties.dipToPix(10)+margin, UIProperties.GetMargin(), UIProperties.dipToPix(10)+margin, UIProperties.GetMargin());

        mViewPleaseWait = new ViewPleaseWait(mContext);
        ViewGroup prev = (ViewGroup) mLayout.findViewById(R.id.preview);
        // stacks the waiting animation and the preview image on top of each other
        ViewGroup imageContainer = new ViewGroup(mContext) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                mViewPleaseWait.layout(l, t, r, b);
                mPreview.layout(l, t, r, b);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec);
                mPreview.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Assigned after the container is built; the container's methods only read mPreview at
        // layout time, when it is already set.
        mPreview = new ImageView(getContext());
        mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageContainer.addView(mViewPleaseWait);
        imageContainer.addView(mPreview);
        prev.addView(imageContainer);


        // Landscape places the content side by side. Portrait keeps the inflated orientation and
        // centres the text-and-slider block horizontally.
        if (UtilOrientation.isDeviceInLandscapeMode((de.brilaro.cewe.applib.core.ui.UIController) mController)) {
            mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            LinearLayout textSpinner = (LinearLayout) mLayout.findViewById(R.id.text_and_spinner_layout);
            textSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        ViewGroup bottomBar = (ViewGroup) mLayout.findViewById(R.id.bottom_panel);
        mBottomBar = new ViewBottomActionBar(getController(), 1);
        bottomBar.addView(mBottomBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Tapping the price text opens the price list at the first photobook article category.
        mBottomBar.setOnClickListenerForText((v) -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                (de.brilaro.cewe.applib.core.ui.UIController) mController, "",
                mController.getPriceListCategoriesForStandardSideMenu(), PriceListCategories.PHOTOBOOK.getArticleCategories()[0], null));

        mBottomBar.setColorActionButton(R.color.cd_main, R.color.cd_main_btn_pressed);
        mBottomBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
        mBottomBar.setOnClickActionButton((v) -> goToNextState());
        mBottomBar.setText("");
        mBottomBar.show();

        // The bottom padding includes the action bar height, so the last content is not hidden
        // under the bar.
        mContentLinearLayout.setPadding(UIProperties.dipToPix(10), UIProperties.dipToPix(10),UIProperties.dipToPix(10), mBottomBar.getBottomBarHeight() + UIProperties.dipToPix(10));

        mPagesSelect.setOrientation(LinearLayout.HORIZONTAL);
        mPagesSelect.setAdapter(mAdapterConfigurePages);
        mPagesSelect.setListener(new ISliderBar.ISliderBarListener() {
            @Override
            public void onSliderChanged(ISliderBar sliderBar, int priorPosition, int position, boolean changedByUserInput) {
                int totalPages = mAdapterConfigurePages.getTotalPages(position);
                // Ignores positions whose page count is already selected, so no preview is
                // requested again for the same count.
                if (mSettings.getNumTotalPages() == totalPages) {
                    return;
                }
                selectPageCount(totalPages, mAdapterConfigurePages.getItem(position).getPrice(), position);
            }

            @Override
            public void onSliderStartTrackingTouch(ISliderBar sliderBar) {

            }

            @Override
            public void onSliderStopTrackingTouch(ISliderBar sliderBar) {

            }
        });

        // setupPageCountSuggestion must run before updateWarnings, because it sets a positive page
        // count that the warning divides by when none was set.
        setActionBar();
        setupPageCountSuggestion();

        updateWarnings();
    }

    private void setupPageCountSuggestion() {
        // The quotient is computed in the operands' own types before widening to float; for
        // example, 60 photos at 4 per page gives 15.
        float pagesNeededWithDefaultSettings = mSettings.getSelectedPhotos().size() / mSettings.getDefaultPhotosPerPage();
        // find the pricelist entry that will get this amount of pages
        int minPageEntry = Integer.MAX_VALUE;
        for(int i = 0; i< mAdapterConfigurePages.getCount(); ++i) {
            int totalPages = mAdapterConfigurePages.getTotalPages(i);
            if(totalPages >= pagesNeededWithDefaultSettings) {
                minPageEntry = totalPages;
                break;
            }
        }
        // Caps the result at the last entry's page count, so when no entry is large enough
        // (MAX_VALUE is left), the last entry is used.
        minPageEntry = Math.min(minPageEntry,mAdapterConfigurePages.getTotalPages(mAdapterConfigurePages.getCount()-1));
        // Only fills in a count when none is set, but the suggestion text is always updated.
        if(mSettings.getNumTotalPages() <= 0) {
            mSettings.setNumTotalPages(minPageEntry);
        }
        updateConfigText(minPageEntry);
    }

    /**
     * Shows the photo count and page count; for example, 30 photos on 24 pages appends 1.25 photos
     * per page.
     */
    private void updateConfigText(int pages) {
        String info = String.format(getContext().getResources().getString(R.string.book_page_count_suggestion), mSettings.getSelectedPhotos().size(), pages);
        float photosPerPage = (float)mSettings.getSelectedPhotos().size() / (float)pages;

        // Below one photo per page, for example 20 photos on 24 pages (0.83), the text says not
        // all pages will be filled.
        if(photosPerPage >= 1) {
            info += getContext().getResources().getString(R.string.photos_per_page, photosPerPage);
        }
        else {
            info += getContext().getResources().getString(R.string.not_all_pages_filled);
        }
        mInfoText.setText(info);
    }

    private void updateWarnings() {

        // Float division; for example, 100 photos on 20 pages gives 5.0, which shows the warning
        // when the maximum is 4.
        float photosPerPage = (float)mSettings.getSelectedPhotos().size() / (float)mSettings.getNumTotalPages();
        if(photosPerPage > mSettings.getMaxPhotosPerPage()) {
            String dummyTextWarning = String.format(getContext().getResources().getString(R.string.book_warning_too_much_photos_per_page), mSettings.getMaxPhotosPerPage());
            mWarnings.setText(dummyTextWarning);
            mWarnings.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so the hidden warning takes no space.
            mWarnings.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inflated layout fills this state's full bounds.
        mLayout.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Mirrors initUI's orientation choice. Landscape here also centres the text-and-slider
        // block in both directions.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout textSpinner = (LinearLayout) mLayout.findViewById(R.id.text_and_spinner_layout);
            textSpinner.setGravity(Gravity.CENTER);
        } else {
            mContentLinearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout textSpinner = (LinearLayout) mLayout.findViewById(R.id.text_and_spinner_layout);
            textSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Runs when leaving this state. It stops the preview so it cannot update a departing view,
     * then pushes the settings so a later construction with lastState true can restore them.
     */
    @Override
    protected boolean releasePriorStateChange(Runnable resume) {
        if (mPreviewFuture != null) {
            mPreviewFuture.cancel(true);
            mPreviewFuture = null;
        }
        saveLastState(mSettings, mFilepickerUISettings);
        return false;
    }

    private void setActionBar() {
        // Cleared first so action bar items from the previous state do not remain; the up arrow
        // acts like the back button.
        getActionbarConfigurator().clear();
        getActionbarConfigurator().setHierarchyUpAction(item -> dispatchBackButtonClick());
        getActionbarConfigurator()
                .setTitle(getContext().getResources().getString(R.string.number_of_pages)).apply();


    }

    @Override
    public boolean dispatchBackButtonClick() {
        // While the lock is held, back only cancels a running generation, if there is one, and
        // reports the click as not handled.
        if (mGoToNextLock.isLocked()) {
            if (wizardFuture != null) {
                wizardFuture.cancel(true);
                wizardFuture = null;
            }
            return false;
        }
        if (!mGoToNextLock.tryLock()) {
            return false;
        }

        setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                // Released just before the switch, then the previous state is built with the
                // current settings and an absent file picker location passed as null.
                mGoToNextLock.unlock();

                return new UIS_AutoGenerator(getController(),
                        "autogenerator",
                        mSettings,
                        mFilepickerUISettings.isPresent() ? mFilepickerUISettings.get() : null,
                        mFilterRef);
            }
        });
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refreshes the bottom bar, whose disclaimer depends on the current orientation.
        updateBottomBarText();
    }

    private void goToNextState() {
        // A second tap while generation or a switch is pending is ignored.
        if (!mGoToNextLock.tryLock()) {
            return;
        }

        try {
            wizardFuture = Autogenerator.autoGenerateProject(getController(), mSettings);

            final UIController uiController = getController();
            // The future manager shows a cancelable progress indicator immediately, because the
            // delay is 0.
            uiController.getFutureManager().prepare(wizardFuture).setCancelable(true).setMessageObject(R.string.load_image_infos).setProgressDelay(0).attach().addCallback(new PostFutureCallback<CWProjectBook>() {
                @Override
                protected void onCompleted(CWProjectBook data) {
                    wizardFuture = null;
                    // A null project ends generation without switching, and the lock is freed so
                    // the user can try again.
                    if (data == null) {
                        mGoToNextLock.unlock();
                        return;
                    }

                    CWMAnalytics cwmAnalytics = mController.getCEWE().getModule(CWMAnalytics.class);
                    cwmAnalytics.getAnalytics().eventCreateProject(
                            getController().getCEWE().getModule(CWMResources.class)
                                    .getFactory(), data);

                    // Restores the file picker position inside the new project's editor settings;
                    // absent optional values are stored as null.
                    if (mFilepickerUISettings.isPresent()) {
                        IFilePicker.LocationSettings locationSettings = mFilepickerUISettings.get();
                        ProjectDocumentBook modelProject = data.getModel().get();
                        EditorSettings settings = modelProject.getEditorSettings();
                        settings.setFilePickerSourceId(locationSettings.getSourceId());
                        settings.setFilePickerDirectory(locationSettings.getDirectory().asNullable());
                        settings.setFilePickerFirstVisibleFile(locationSettings.getFirstVisibleFile().asNullable());
                    }

                    ProjectSpecifics.switchToUISPhotobook(UIStates.UIDirection.Forward,
                            uiController, "clicking on bastelmenu", data, true);
                }

                @Override
                protected void onCancelled(CWProjectBook data) {
                    // Cancellation, for example from back, frees the lock and removes any partly
                    // created project from the workspace.
                    super.onCancelled(data);
                    mGoToNextLock.unlock();
                    if(data != null) {
                        uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(data.getId());
                    }

                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    mGoToNextLock.unlock();
                }
            });
        } catch (EntityNotFoundException e) {
            // A missing article entity abandons the generation, and the lock is freed.
            e.printStackTrace();
            mGoToNextLock.unlock();
        }
    }

}
