/*
 * A sliding bar that hosts a file picker the editor uses for drag and drop. The constructor starts
 * four asynchronous init tasks: inflating and binding the layout, creating the slide animation,
 * the expanded image view, and the file picker. Their results are published into AtomicReferences
 * with set() and read back with waitFor(), which blocks until a value arrives, while mLayoutLoaded
 * signals once the bound views exist. Most public methods therefore block the calling thread until
 * their part is ready. Background work runs in the mThreads group, which destroy() kills.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

import std.concurrent.FlatLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ViewBarFilePicker extends FrameLayout implements IDestroyable, ASlidable, IBarDnD {

    @BindView(R.id.fp_bar_settings_frame)
    protected ViewGroup mFrameImagebarBack;

    @BindView(R.id.fp_bar_back_button)
    protected View mBtnBack;

    @BindView(R.id.fp_bar_settings_button)
    protected View mBtnSettings;

    @BindView(R.id.fp_bar_picker_bar)
    protected ViewGroup mFpFrame;

    // use id to determine root directory
    private Id mUppermostId;

    /**
     * Handle to the latest thread started from onMeasure; it is passed back to
     * ThreadUtils.switchThread on the next measure pass.
     */
    Thread mMeasureThread;
    /**
     * Threads forked by this view join this group, so destroy() can stop them together and
     * isDestroyed() can report on it.
     */
    protected ThreadGroup mThreads;
    private final UIController mController;

    /**
     * These references start empty and are filled once by the init tasks through set(). Readers go
     * through waitFor().
     */
    private AtomicReference<ASlide> mSlide = new AtomicReference<ASlide>();
    private AtomicReference<IFilePicker> mFilePicker = new AtomicReference<IFilePicker>();
    private AtomicReference<ExpandedImageView> mExpandedImageView = new AtomicReference<ExpandedImageView>();
    private AtomicReference<Exception> mInitError = new AtomicReference<Exception>();
    /**
     * Signalled once the layout has been inflated and bound. Anything that touches the bound
     * button or frame fields waits on it first.
     */
    private SimpleCondition mLayoutLoaded = new SimpleCondition();
    /**
     * False while the bar is at the uppermost id; the location listener then leaves both buttons
     * hidden instead of picking one.
     */
    private boolean mBackButtonVisible = true;
    /**
     * Held while a back or settings click is being handled; a click that arrives meanwhile is
     * dropped.
     */
    private FlatLock mBackButtonLock = new FlatLock();
    /**
     * Plain flags without locking, set by callers through setToInitializing and setToInitialized.
     */
    private boolean mIsInitialized = false;
    private boolean mIsInitializing = false;


    /**
     * Returns the value as soon as one is set, checking every 20 ms and woken early by the
     * notifyAll in set(). If throwable is non-null and holds an error, the wait ends by throwing
     * that error wrapped in a RuntimeException. With a null throwable it waits until a value
     * appears. An interrupt becomes an InterruptedRuntimeException.
     */
    public static <T> T waitFor(AtomicReference<T> ar, AtomicReference<? extends Throwable> throwable) {
        // Fast path that skips the monitor when the value is already there.
        T value = ar.get();
        if (value != null) {
            return value;
        }
        synchronized (ar) {
            for (; ; ) {
                synchronized (ar) {
                    value = ar.get();
                    if (value != null) {
                        return value;
                    }
                    if (throwable != null) {
                        Throwable t = throwable.get();
                        if (t != null) {
                            throw new RuntimeException(t);
                        }
                    }
                    try {
                        ar.wait(20);
                    } catch (InterruptedException e) {
                        throw new InterruptedRuntimeException();
                    }
                }
            }
        }
    }

    /**
     * Sets the value under the reference's monitor and wakes every thread waiting on it in
     * waitFor, so they don't sit out the rest of their 20 ms wait.
     */
    public static void set(AtomicReference ar, Object value) {
        synchronized (ar) {
            ar.set(value);
            ar.notifyAll();
        }
    }


    /**
     * The flag is stored before waiting. The call then blocks until the layout is loaded, because
     * the button fields are null until binding. Both buttons get the same visibility here; the
     * location listener later decides which one shows.
     */
    public void setBackButtonVisibility(int visibility) {
        mBackButtonVisible = (visibility == VISIBLE);
        mLayoutLoaded.awaitUninterruptibly();
        mBtnSettings.setVisibility(visibility);
        mBtnBack.setVisibility(visibility);
    }

    public void load(@Nullable IFilePicker.LocationSettings ls) {
        waitFor(mFilePicker, mInitError).load(ls);
    }

    @Override
    public void setIsChangeVisibility(boolean is) {
        waitFor(mSlide, mInitError).setChangeVisibility(is);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Blocks until the file picker exists, then puts the listener on the picker's scroll list
        // rather than on this frame.
        getScrollList().getThis().setOnTouchListener(l);
    }

    public ExpandedImageView getExpandedImageView() {
        return waitFor(mExpandedImageView, mInitError);
    }

    public IFilePicker getFilePicker() {
        return waitFor(mFilePicker, mInitError);
    }

    public MVW_BasicScrollList getScrollList() {
        return getFilePicker().getScrollListForDnD();
    }


    public View getPressedView() {
        return getScrollList().getPressedView();
    }

    @Override
    public boolean slidingHadEnded() {
        return waitFor(mSlide, mInitError).animHasEnded();
    }

    @Override
    public boolean open() {
        return waitFor(mSlide, mInitError).open();
    }

    @Override
    public boolean close() {
        return waitFor(mSlide, mInitError).close();
    }

    @Override
    public void openClose() {
        waitFor(mSlide, mInitError).openClose();
    }

    @Override
    public int getSlidePosition() {
        return waitFor(mSlide, mInitError).getPositionOffset();
    }

    @Override
    public boolean isOpenOrOpening() {
        return waitFor(mSlide, mInitError).isOpenOrOpening();
    }

    @Override
    public boolean isCloseOrClosing() {
        return waitFor(mSlide, mInitError).isCloseOrClosing();
    }

    @Override
    public void setSlideListener(ASlide.SlideListener l) {
        waitFor(mSlide, mInitError).setSlideListener(l);
    }

    @Override
    public boolean isClosing() {
        return waitFor(mSlide, mInitError).isClosing();
    }

    @Override
    public boolean isOpening() {
        return waitFor(mSlide, mInitError).isOpening();
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) getScrollList().getAdapter();
    }

    @Override
    public MCSHPressed getPressedHandler() {
        return getScrollList().getPressedHandler();
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public boolean isInitializing() {
        return mIsInitializing;
    }

    /**
     * Also clears the initializing flag, so after this call only isInitialized reports true.
     */
    @Override
    public void setToInitialized() {
        mIsInitialized = true;
        mIsInitializing = false;
    }

    @Override
    public void setToInitializing() {
        mIsInitializing = true;
    }

    @Override
    public Class<? extends ViewBarTools.ToolType> getBarType() {
        return AbsBarController.TT_FilePicker.class;
    }

    @Override
    public int getTitleResId() {
        return de.brilaro.cewe.applib.core.R.string.fp_fotos;
    }

    /**
     * Returns before the views exist. The init tasks run through UIController.asyncViewInit and
     * publish their results, and initBackButton starts a thread that waits for them.
     */
    public ViewBarFilePicker(final UIController uic, final ServicePermissions<?> permissions, final FilePickerSettings.ViewTypeFiles vtf) {
        super(uic.getContext());
        mController = uic;
        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "ViewBarFilepicker");
        // load views
        UIController.asyncViewInit(() -> {
            View view = LayoutInflater.from(getContext()).inflate(de.brilaro.cewe.applib.core.R.layout.fp_bar_layout, null);
            ButterKnife.bind(ViewBarFilePicker.this, view);
            // The inflated view is added to this frame through main.run, and mLayoutLoaded is
            // signalled after that, by which point binding has set the fields.
            main.run(() -> addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mLayoutLoaded.signal();
        });

        UIController.asyncViewInit(() -> {
            // Uses the measured height at the moment the task runs, which may still be 0.
            // onMeasure later sets the translation from the real height.
            ASlide aSlide = new ASlide(ViewBarFilePicker.this, 0, getMeasuredHeight(), false);
            aSlide.setDuration(UIProperties.GetAnimationDuration());
            set(mSlide, aSlide);
        });

        UIController.asyncViewInit(() -> {
            ExpandedImageView eiv = new ExpandedImageView(mController);
            set(mExpandedImageView, eiv);
        });

        UIController.asyncViewInit(() -> {
            FilePickerBuilder builder = new FilePickerBuilder(mController, permissions);
            // Without a given vtf, files show in a horizontal scroll list that starts at its end
            // and is sorted by last modified date, ascending.
            FilePickerSettings.ViewTypeFiles fileType = vtf != null ? vtf : new FilePickerSettings.VTF_ScrollListHorz.Builder()
                    .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.End)
                    .setSorting(FilePickerSettings.Sorting.LastModifiedAscedning)
                    .create();
            builder.setViewTypeFiles(fileType);
            builder.setViewTypeRoot(new FilePickerSettings.VTR_ScrollListHorz.Builder().create());
            final IFilePicker tmp = builder.build();
            tmp.getSelection().setSelectionType(IFileSelection.SelectionType.Mutliple);

            tmp.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
                @Override
                public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view) {
                    // -1 means no video frame. For a ViewVideo thumbnail, the current frame index
                    // is passed so the zoom shows that frame. Entries without a DTId abstraction
                    // are ignored.
                    int frame = -1;
                    if (view instanceof ViewVideo) {
                        frame = ((ViewVideo) view).getCurrentFrameIndex();
                    }
                    if (dto != null && dto.getAbstraction(DTId.class).isOk()) {
                        Id id = dto.get(DTId.class).get();
                        getExpandedImageView().zoomImageFromThumb(view, id, frame);
                    }
                }

                @Override
                public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view) {
                    // Releasing the finger after a long press closes the zoom, so the enlarged
                    // image shows only while the finger stays down.
                    getExpandedImageView().closeZoomedImage();
                }
            });
            tmp.registerOnDoubleClickListener((source, dto, view) -> {
                int frame = -1;
                if (view instanceof ViewVideo) {
                    frame = ((ViewVideo) view).getCurrentFrameIndex();
                }
                if (dto != null && dto.getAbstraction(DTId.class).isOk()) {
                    Id id = dto.get(DTId.class).get();
                    getExpandedImageView().zoomImageFromThumb(view, id, frame);
                }
            });

            set(mFilePicker, tmp);

            // The picker's view can only go into mFpFrame once binding has set that field. A
            // thread of mThreads therefore waits for the layout and then adds the view on the main
            // thread. An interrupt ends the wait without adding the view.
            Forked.forkInto(mThreads, () -> {
                try {
                    mLayoutLoaded.await();
                    main.run(() -> mFpFrame.addView(tmp.getView(), new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
                } catch (InterruptedException e){
                }
            });

        });
        initBackButton(uic.getContext());
    }

    /**
     * Both buttons share this handler. It goes up one level when the picker can, and otherwise
     * opens the source settings dialog. The work runs through GCD.submit, because waiting for the
     * picker and for the up task may block.
     */
    @OnClick({R.id.fp_bar_settings_button, R.id.fp_bar_back_button})
    protected void onClickBackOrSettings(final View actionButton) {
        GCD.submit("goUpAction", () -> {
            // The lock must be released on every path: here if canGoUp throws, in the finally
            // block after going up, or in the posted runnable once the dialog has been shown.
            if (!mBackButtonLock.tryLock()) {
                return null;
            }

            final IFilePicker  picker = waitFor(mFilePicker, mInitError);
            boolean canGoUp;
            try {
                canGoUp = picker.canGoUp();
            } catch (Throwable e) {
                mBackButtonLock.unlock();
                throw e;
            }
            if (canGoUp) {
                try {
                    // going up shows the parent or the sources, views that work only on the main thread
                    AtomicReference<std.concurrent.Task<?>> up = new AtomicReference<>();
                    // up is read right after main.ran returns, so this step relies on goUp having
                    // run by then. await then blocks until going up completes, and only after that
                    // is the lock freed.
                    main.ran(() -> up.set(picker.goUp()));
                    up.get().await();
                } finally {
                    mBackButtonLock.unlock();
                }
            } else {
                // The settings dialog is shown through post, and the lock stays held until the
                // dialog has been shown.
                post(() -> {
                    try {
                        SourceManager.showSettingsDialog(mController, actionButton);
                    } finally {
                        mBackButtonLock.unlock();
                    }
                });
            }
            return null;
        });
    }


    /**
     * Waits for the picker without an error check, then for the layout, and then, on the main
     * thread, registers a listener that updates the buttons on each location change. The listener
     * is also called once with the current location, so the buttons match the starting state.
     */
    private void initBackButton(final Context context) {
        Forked.forkInto(mThreads, () -> {
            IFilePicker picker = waitFor(mFilePicker, null);
            try {
                mLayoutLoaded.await();
            } catch (InterruptedException e){
                return;
            }
            main.run(() -> {
                final IFilePicker.OnChangeIdListener onLocationChanged = (iFilePicker, id) -> {
                    // At the uppermost id both buttons become GONE and mBackButtonVisible becomes
                    // false; anywhere else both are made visible. A missing id or an unset
                    // mUppermostId leaves this choice unchanged.
                    if (id.isPresent() && mUppermostId != null) {
                        if (mUppermostId.equals(id.get())) {
                            setBackButtonVisibility(View.GONE);
                        } else {
                            setBackButtonVisibility(View.VISIBLE);
                        }
                        postInvalidate();
                    }
                    // Only one of the two buttons shows at a time, with INVISIBLE keeping the
                    // hidden one's space. Example: with mUppermostId unset and canGoUp false, the
                    // settings button shows, and a click on it opens the settings dialog.
                    if (mBackButtonVisible) {
                        if (picker.canGoUp()) {
                            mBtnBack.setVisibility(View.VISIBLE);
                            mBtnSettings.setVisibility(View.INVISIBLE);
                        } else {
                            mBtnBack.setVisibility(View.INVISIBLE);
                            mBtnSettings.setVisibility(View.VISIBLE);
                        }
                    }
                };
                picker.registerOnChangeIdListener(onLocationChanged);
                // The picker argument is null here; the listener does not read that parameter.
                onLocationChanged.onHasChangedId(null, picker.getCurrentLocation());

            });
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The wait for the slide runs on a thread of mThreads instead of blocking the measure
        // pass. The translation spans from minus the measured height to 0. Errors are only
        // printed.
        mMeasureThread = ThreadUtils.switchThread(mThreads, mMeasureThread, () -> {
            try {
                waitFor(mSlide, mInitError).setTranslocation(-getMeasuredHeight(), 0);
            } catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    @Override
    public void destroy() {
        try {
            // Waits for the picker without an error check, destroys it, then kills every thread in
            // mThreads. An InterruptedException during this is swallowed.
            waitFor(mFilePicker, null).destroy();
            Interrupt.killThreadGroup(mThreads);
        } catch (InterruptedException e){
        }

    }

    @Override
    public boolean isDestroyed() {
        // Follows the thread group's destroyed state rather than a flag of its own.
        return mThreads.isDestroyed();
    }

    /**
     * Ignored; getAdapter takes the adapter from the file picker's scroll list instead.
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
    }

    @Override
    public void notifyOrientationChanged() {

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Sets the id at which both buttons are hidden. It is read on each location change, so it
     * takes effect from the next one.
     */
    public void setUppermostId(Id id) {
        mUppermostId = id;
    }
}
