/*
 * Shows one folder as a bold title, a "show more" label and a horizontal scroll list of its
 * entries, with a loading overlay covering the list. setFolder builds a DTOAdapter on a limited
 * background executor, then on the main thread swaps it in together with a new file-selection
 * handler bound to it. Requesting the same folder id again only refreshes the current adapter.
 * Every adapter error goes to a shared JoinedErrorQueue, which shows one dialog per burst of
 * errors and retries all queued refreshes together. Detaching from the window destroys the adapter
 * and handler; an adapter that finishes loading afterwards is destroyed at once.
 */
package de.brilaro.android.filepicker;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class ViewFolderFlattenOut extends ViewGroup {

    private static final boolean DEBUG = false;
    private final IFileSelection mFileSelection;

    private final FilePickerSettings.ViewTypeFiles mViewType;
    private DTMimeType.MimeType.Filter mMimeTypeFilter = null;

    private TextView mViewTextTitle;
    private TextView mViewTextMore;
    private MVW_ScrollListHorz<DTOAdapter> mViewScrollListHorz;
    private OnClickedFileListener mOnClickedFile;
    private OnLongPressFileListener mOnLongPressFileListener;

    private IDataSourceViewGetter mViewGetter;
    private DTOAdapter mAdapter;
    private MCSHFileSelection mMCSHFileSelection;
    private final ServicePermissions<?> mServicePermissions;
    private final ExecutorService mExecMain;
    private final ListeningExecutorService mVideoExecutorService;
    /**
     * Id of the most recently requested folder, set before the asynchronous load so a repeat
     * request does not start another one.
     */
    private Id mLastFolder;

    private final ViewFilePickerLoading mLoadingView;
    private final ContextProvider mContextProvider;

    /**
     * Exact height given to both the scroll list and the loading overlay in onMeasure.
     */
    private int mHeightScrollViewPx = UIProperties.dipToPix(100);

    /**
     * Shared error queue; may be passed to several views so their failures are joined into one
     * dialog.
     */
    private JoinedErrorQueue mErrorQueue;
    private boolean mIsDestroyed=false;
    /**
     * identityHashCode makes the tag differ per instance.
     */
    private String mDebugTag ="VFO_"+System.identityHashCode(this);

    public ViewFolderFlattenOut(final ContextProvider contextProvider, ServicePermissions<?> servicePermissions, final ExecutorService execMain, final ListeningExecutorService videoExecutorService, IFileSelection fileSelection, final FilePickerSettings.ViewTypeFiles viewType, IDataSourceViewGetter viewGetter, JoinedErrorQueue errorQueue) {
        super(contextProvider.getContext());
        mErrorQueue = errorQueue;
        mContextProvider = contextProvider;
        mViewGetter = viewGetter;
        mServicePermissions = servicePermissions;
        mExecMain = execMain;
        mVideoExecutorService = videoExecutorService;
        mFileSelection = fileSelection;
        mViewType = viewType;


        mViewScrollListHorz = new MVW_ScrollListHorz<>(mContextProvider.getContext());
        mViewScrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
        mViewScrollListHorz.setBackgroundColor(mContextProvider.getContext().getResources().getColor(R.color.filepicker_background_color));
        mViewScrollListHorz.setPadding(0, UIProperties.dipToPix(1), 0, UIProperties.dipToPix(1));
        mViewScrollListHorz.setGravity(Gravity.FILL);
        mViewScrollListHorz.setPaddingLayout(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);

        // Maps the clicked index to its DTO through the list's current adapter; clicks are ignored
        // while no listener is set.
        mViewScrollListHorz.getClickedHandler().registerListner((view, index) -> {
            if (mOnClickedFile != null) {
                DTOAdapter adapter = mViewScrollListHorz.getAdapter();
                final DTO dto = adapter.getItem(index);
                mOnClickedFile.onClickedFile(view, dto);
            }
        });

        addView(mViewScrollListHorz);

        mViewTextTitle = new TextView(mContextProvider.getContext());
        mViewTextTitle.setMaxLines(1);
        mViewTextTitle.setSingleLine(true);
        mViewTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mViewTextTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(mViewTextTitle);


        mViewTextMore = new TextView(mContextProvider.getContext());
        mViewTextMore.setText(R.string.fp_flattenout_showmore);
        mViewTextMore.setTypeface(Typeface.DEFAULT_BOLD);
        mViewTextMore.setTextColor(0xff1b8c30);
        addView(mViewTextMore);

        mLoadingView = new ViewFilePickerLoading(mContextProvider.getContext());
        // Added last so it is drawn above the scroll list it overlaps.
        addView(mLoadingView, -1, -1);

    }

    public void setViewLoadingColor(final @Nullable Integer color) {
        if (color != null) {
            mLoadingView.setBackgroundColor(color);
        } else {
            // Null restores the default translucent dark background.
            mLoadingView.setBackgroundColor(0xaa000000);
        }
    }

    public void setButtonTextShowMore(final int resId) {
        mViewTextMore.setText(resId);
    }

    private String getInternalID(){
        return mDebugTag;
    }


    /**
     * The dto must carry a DTId, since it is read without a fallback; the title falls back to "no
     * folder name".
     */
    public void setFolder(final ISourceManager.ISource source, final DTO dto) {

        if (source == null) {
            throw new NullPointerException("Source can't be null!");
        }

        if (mLastFolder != null) {
            if (mLastFolder.equals(dto.get(DTId.class).get())) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                return;
            }
        }

        mLastFolder = dto.get(DTId.class).get();

        mViewTextTitle.setText(dto.get(DTDisplayName.class).get("no folder name"));
        // The background task only constructs the adapter; installing it must happen on the main
        // thread because it touches views.
        Task.create(Exec.inLimitedBackground(), () -> Result.ok(initDTOAdapter(source, dto.get(DTId.class).get()))).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                // The view was destroyed while loading, so the new adapter is released instead of
                // installed.
                if (mIsDestroyed) {
                    result.get().destroy();
                    return Result.none();
                }
                if (mAdapter != null) {
                    // The old adapter is destroyed before being replaced so its work stops.
                    mAdapter.destroy();
                }
                mAdapter = result.get();
                mViewScrollListHorz.setAdapter(mAdapter);
                mAdapter.refresh(null);

                // The selection handler holds a reference to an adapter, so it is rebuilt for the
                // new one rather than reused.
                if (mMCSHFileSelection != null) {
                    mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
                    mMCSHFileSelection.destroy();
                    mMCSHFileSelection = null;
                }
                mMCSHFileSelection = new MCSHFileSelection(mViewScrollListHorz.getModview(), result.get(), mFileSelection);
                mViewScrollListHorz.getModview().addChildrenStateHandler(mMCSHFileSelection);

            }
            return Result.none();
        });
    }

    /**
     * Setting mIsDestroyed makes a second detach only log, and makes pending setFolder results
     * destroy their adapters.
     */
    private void destroy() {
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        mOnClickedFile = null;
        if (mMCSHFileSelection != null) {
            mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
            mMCSHFileSelection.destroy();
            mMCSHFileSelection = null;
        }
        mIsDestroyed=true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIsDestroyed) {
            Log.e(getClass(), "Class " + ViewFolderFlattenOut.class.getName() + " has been already destroyed!");
            return;
        }
        // Nothing recreates the adapter on a later reattach; a new setFolder call with a different
        // folder is needed.
        destroy();
    }

    /**
     * Pushes the combined filter into the view getter and returns it for the new adapter.
     */
    private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter filter) {
        filter = redefineFilter(filter);
        mViewGetter.setViewDirectoryMimeTypeFilter(filter);
        return filter;
    }

    /**
     * Without a filter of its own the given one passes through, possibly null; otherwise the own
     * filter is returned alone or ANDed with the given one.
     */
    private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter filter) {
        if (mMimeTypeFilter == null) {
            if (filter == null) {
                return null;
            } else {
                return filter;
            }
        } else if (filter == null) {
            filter = mMimeTypeFilter;
        } else {
            filter = mMimeTypeFilter.and(filter);
        }
        return filter;
    }

    /**
     * Retry runs every queued refresh through doRetry; close clears the queue without retrying.
     * The queued retry refreshes whichever adapter is current when it runs.
     */
    private void handleUnknownError(final ISourceManager.ISource source, DTOAdapter adapter, Err<?> err) {

        mErrorQueue.enqueue(() -> Dlg.fixShowError(getContext(), err, new Runnable() {
            @Override
            public void run() {
                mErrorQueue.doRetry();
            }
        }, new DialogBuilderError.RunClose() {
            @Override
            public void run(boolean showMessage) {
                mErrorQueue.clear();
            }
        }, Optional.none()), () -> mAdapter.refresh(null));
    }


    /**
     * Called on the background thread from setFolder. Sorting defaults to last-modified descending
     * unless the view type is VTF_Scroll.
     */
    private DTOAdapter initDTOAdapter(final ISourceManager.ISource source, Id startDir) {

        FilePickerSettings.Sorting sorting = FilePickerSettings.Sorting.LastModifiedDescending;
        if (mViewType instanceof FilePickerSettings.VTF_Scroll) {
            FilePickerSettings.VTF_Scroll vt = (FilePickerSettings.VTF_Scroll) mViewType;
            sorting = vt.mSorting;
        }

        // Every case of matchTrace, including the unmatched fallback, calls handleUnknownError, so
        // every error type ends in the same dialog path.
        final DTOAdapter newAdapter = new DTOAdapter(mContextProvider, source, mViewGetter, startDir, mLoadingView, (failedAdapter, errordto) -> Lang.matchTrace(errordto,
                Lang.unmatched(o -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.isInterrupt(o -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, dsErr -> {
                    handleUnknownError(source, failedAdapter, errordto);
                    return Result.none();
                })), updateFilter(source.getFilterMimeType().asNullable()), mExecMain, mVideoExecutorService, sorting);

        newAdapter.setPrepareViewsEnabled(true);
        newAdapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);

        return newAdapter;
    }

    /**
     * The "more" label is measured first because the title gets whatever width remains. Example:
     * width 1080, padding 10, label 200 gives the title at most 1080 - 70 - 200 = 810.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

        mViewTextMore.measure(w, h);

        // Seven paddings cover the title's left inset of two, the label's right inset of four, and
        // one padding of gap between them.
        w = MeasureSpec.makeMeasureSpec(width - UIProperties.GetPadding() * 7 - mViewTextMore.getMeasuredWidth(), MeasureSpec.AT_MOST);

        mViewTextTitle.measure(w, h);

        w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        h = MeasureSpec.makeMeasureSpec(mHeightScrollViewPx, MeasureSpec.EXACTLY);

        mViewScrollListHorz.measure(w, h);
        mLoadingView.measure(w, h);

        // Height matches onLayout: margin plus one minimum margin above the title, one minimum
        // margin between title and list, and nothing below the list.
        setMeasuredDimension(width, mViewTextTitle.getMeasuredHeight() + mViewScrollListHorz.getMeasuredHeight() + UIProperties.GetMargin() + UIProperties.GetMarginMin() + UIProperties.GetMarginMin());
    }

    public void setHeightScrollViewPx(int heightScrollViewPx) {
        mHeightScrollViewPx = heightScrollViewPx;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = UIProperties.GetMargin() + UIProperties.GetMarginMin();
        int x = UIProperties.GetPadding() * 2;
        mViewTextTitle.layout(x, y, x + mViewTextTitle.getMeasuredWidth(), y + mViewTextTitle.getMeasuredHeight());

        // Right-aligned with four paddings of inset; with the width limit from onMeasure the title
        // ends at least one padding before this.
        x = getMeasuredWidth() - UIProperties.GetPadding() * 4 - mViewTextMore.getMeasuredWidth();
        mViewTextMore.layout(x, y, x + mViewTextMore.getMeasuredWidth(), y + mViewTextMore.getMeasuredHeight());

        y = y + mViewTextTitle.getMeasuredHeight() + UIProperties.GetMarginMin();

        mViewScrollListHorz.layout(0, y, mViewScrollListHorz.getMeasuredWidth(), y + mViewScrollListHorz.getMeasuredHeight());
        // Same bounds as the list so the overlay covers it exactly.
        mLoadingView.layout(0, y, mLoadingView.getMeasuredWidth(), y + mLoadingView.getMeasuredHeight());
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // The reported hit rectangle leaves out the scroll list at the bottom, keeping only the
        // header band.
        outRect.bottom -= mViewScrollListHorz.getMeasuredHeight();
    }


    public void setOnClickedFileListener(OnClickedFileListener l) {
        mOnClickedFile = l;
    }

    public interface OnClickedFileListener {
        void onClickedFile(View view, DTO dto);
    }

    public interface OnLongPressFileListener {
        void onLongPressedFile(View view, DTO dto);

        void onLongPressReleaseFile(View view, DTO dto);
    }

    public void setOnLongPressFileListener(final OnLongPressFileListener listener) {
        mOnLongPressFileListener = listener;

        // Existing long-press listeners are cleared, so repeated calls replace rather than stack.
        mViewScrollListHorz.getLongPressedHandler().clearListener();
        mViewScrollListHorz.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener() {
            @Override
            public void onLongPressRelease(View view, int index) {
                final DTO dto = mViewScrollListHorz.getAdapter().getItem(index);
                listener.onLongPressReleaseFile(view, dto);
            }

            @Override
            public void onLongPressed(View view, int index) {
                final DTO dto = mViewScrollListHorz.getAdapter().getItem(index);
                listener.onLongPressedFile(view, dto);
            }
        });
    }

    /**
     * Joins errors from several adapters: the first error into an empty queue shows its dialog,
     * and later ones only add their retry. Example: three adapters fail, one dialog appears, and
     * Retry runs all three refreshes; an error after that opens a new dialog because the queue was
     * emptied.
     */
    public static class JoinedErrorQueue {
        private static class Entry {
            Runnable runOnRety;

            public Entry(Runnable runOnRety) {
                this.runOnRety = runOnRety;
            }
        }

        List<Entry> mQueue = new ArrayList<>();

        public synchronized void enqueue(Runnable onError, Runnable onRetry) {
            mQueue.add(new Entry(onRetry));
            // Only the entry that makes the queue non-empty shows an error; others wait for the
            // open dialog's outcome.
            if (mQueue.size() == 1) {
                main.run(() -> {
                    onError.run();
                });
            }
        }

        private synchronized void clear() {
            mQueue = new ArrayList<>();
        }

        /**
         * Swaps the queue under the lock, then runs the old entries through main.run, so new
         * errors during retries start a fresh queue.
         */
        synchronized void doRetry() {
            List<Entry> oldQueue = mQueue;
            mQueue = new ArrayList<>();
            main.run(() -> {
                for (Entry e : oldQueue) {
                    if (e.runOnRety != null) {
                        e.runOnRety.run();
                    }
                }
            });
        }
    }

}
