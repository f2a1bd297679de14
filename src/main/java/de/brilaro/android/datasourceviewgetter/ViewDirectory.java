/*
 * ViewDirectory shows a directory as a tile: a stretched folder background drawn around an icon
 * area, plus preview views for a few of the directory's entries. setImagesByFolder forks a worker
 * thread that stops the previous worker, resets the view to loading on the main thread, and then
 * does data source IO while holding a semaphore shared by all instances. That IO first tries the
 * directory's stored representatives and otherwise queries its children, using the pool's cache
 * iterator when one is valid. On success the found ids are written back as representatives into
 * the VFS cache on another thread, and on the main thread the entries are stored and one icon is
 * built per entry. Selection counter badges are drawn in the background and applied on the main
 * thread, with a sequence counter so that results from older requests are discarded.
 */
package de.brilaro.android.datasourceviewgetter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.R;
import de.brilaro.android.views.ViewIcosText;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.lang.RefObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMimeType.MimeType;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.DataSourceCache;

public class ViewDirectory extends ViewIcosText {

    /**
     * Pairs a screen density in dpi with the pixel insets by which the folder background reaches
     * beyond the icon at that density; choose9PatchResolution picks one entry and scales its
     * insets to the display.
     */
    static class _9PatchBorders {
        int  dpi;
        Rect borders;

        public _9PatchBorders(int dpi, Rect borders) {
            this.dpi = dpi;
            this.borders = borders;
        }
    }

    /**
     * Two densities are known, 120 and 240 dpi; entry 0 seeds the RECT_* fields until
     * choose9PatchResolution replaces them.
     */
    private static final _9PatchBorders s9PatchBorders[] = new _9PatchBorders[]{new _9PatchBorders(120, new Rect(2, 10, 2, 2)), new _9PatchBorders(240, new Rect(5, 21, 5, 5))};
    /**
     * Static, so it is shared by every instance: at most four directory loads run their data
     * source IO at the same time.
     */
    static Semaphore                    mFileLock        = new Semaphore(4);
    /**
     * The folder and file icon bitmaps are created by the first constructor that finds them null
     * and are then shared by all instances; createIco hands out copies of them.
     */
    private static Bitmap               mBitmapIconFolder;
    private static Bitmap               mBitmapIconRegular;
    private final MimeType.Filter mMimeTypeFilter;
    /**
     * Worker thread of the most recent setImagesByFolder call; the next call captures it and kills
     * it before doing its own work.
     */
    Thread mSetter;
    /**
     * Upper bound on preview entries per directory; with the value 1, both lookup paths stop after
     * the first accepted entry.
     */
    private int mCountOfPreviews = 1;
    private final IDataSourceViewGetter<?, ?, ?, ViewImage2, ?, ?,
                    ?> mViewGetter;
    /**
     * List of DTOs that are currently displayed inside of this directory
     * view.
     */
    private       List<DTO>                   mEntries       = new ArrayList<>();
    /**
     * Stretchable folder background; when it is null, onDraw skips it and setExtraPadding adds no
     * insets.
     */
    private       Drawable                    mBackground;
    int _9PatchResolution=0; // index of the chosen 9-patch resolution
    /**
     * Insets that the background extends beyond the icon rect, in pixels; the constructor
     * overwrites them with values scaled to the display density.
     */
    private int RECT_TOP = s9PatchBorders[0].borders.top;
    private int RECT_LEFT = s9PatchBorders[0].borders.left;
    private int RECT_RIGHT = s9PatchBorders[0].borders.right;
    private int RECT_BOTTOM = s9PatchBorders[0].borders.bottom;
    private final int          mSelectionCounterColor;
    /**
     * Sequence for selection badge updates, starting at MIN_VALUE so incrementAndGet yields rising
     * values; a task whose captured sequence is below the current value drops its result.
     */
    final AtomicInteger mSetSelectionCounter = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Last count passed to setSelectionCount, stored right away on the caller's thread, before the
     * badge bitmap exists.
     */
    AtomicInteger mCurrentSelectionCount = new AtomicInteger(0);
    private ListeningExecutorService mVideoExecutorService;


    public ViewDirectory(Context context, DataSourcePool sources, MimeType.Filter mimeTypeFilter, ListeningExecutorService videoLoadingExecutor, IDataSourceViewGetter viewGetter) {
        super(context, 1);

        // Must run before setExtraPadding below, because the padding is derived from the RECT_TOP
        // and RECT_BOTTOM values computed here.
        choose9PatchResolution(context);
        mMimeTypeFilter = mimeTypeFilter;
        mVideoExecutorService = videoLoadingExecutor;
        mViewGetter = viewGetter;
        // Only the first constructed view tints the shared icons; later views reuse the static
        // bitmaps.
        if (mBitmapIconFolder == null) {
            mBitmapIconFolder = Utils.colorBitmapInFolder(context,
                            R.drawable.ic_folder_white_48dp);
        }

        if (mBitmapIconRegular == null) {
            mBitmapIconRegular = Utils.colorBitmapInFolder(context, R.drawable
                            .ic_insert_drive_file_white_48dp);
        }

        mBackground = context.getResources().getDrawable(R.drawable
                        .ic_folder_stretch_48dp);


        // mBackground is already set at this point, so this applies the background's top and
        // bottom insets as padding.
        setExtraPadding(0, 0, 0, 0);
        setTextPadding(UIProperties.dipToPix(2), 0, UIProperties.dipToPix(2),
                        0);

        // Makes the framework call onDraw for this view so the background is painted.
        setWillNotDraw(false);

        mSelectionCounterColor = context.getResources().getColor(R.color
                        .filepicker_selection_counter_color);
    }

    /**
     * Picks the entry whose dpi is nearest the display density, preferring the higher dpi on a
     * tie, then scales its insets by densityDpi / dpi and truncates. For 180 dpi both distances
     * are 60, so 240 wins; scale 0.75 gives top 21*0.75 = 15.75, stored as 15, and left 3.75,
     * stored as 3.
     */
    void choose9PatchResolution(final Context ctx){
        DisplayMetrics dm= new DisplayMetrics();
        ((WindowManager)ctx.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int best=-1;
        int mind=Integer.MAX_VALUE;

        // Walks the entries from last to first; the first pass only seeds best and mind.
        for (int x=s9PatchBorders.length;--x>=0;){
            if(best<0){
                best=x;
                mind=Math.abs(s9PatchBorders[x].dpi-dm.densityDpi);
            }else{
                int d=Math.abs(s9PatchBorders[x].dpi-dm.densityDpi);
                // bigger dpi results better image quality -> img scaling down rather than up
                if((d<mind)||((d==mind)&&(s9PatchBorders[x]
                                .dpi>s9PatchBorders[best].dpi))){
                    mind=d;
                    best=x;
                }
            }
        }
        _9PatchResolution=best;
        // Example: at 480 dpi the 240 entry is nearer (240 against 360), the scale is 2.0, and the
        // insets become top 42, left 5*2 = 10, right 10, bottom 10.
        float sc=1f*dm.densityDpi/s9PatchBorders[_9PatchResolution].dpi;
        RECT_TOP=(int)(s9PatchBorders[_9PatchResolution].borders.top*sc);
        RECT_LEFT=(int)(s9PatchBorders[_9PatchResolution].borders.left*sc);
        RECT_RIGHT=(int)(s9PatchBorders[_9PatchResolution].borders.right*sc);
        RECT_BOTTOM=(int)(s9PatchBorders[_9PatchResolution].borders.bottom*sc);
    }

    /**
     * Removes the background around the displayed icon.
     */
    public void removeBackground() {
        mBackground = null;
        // Padding is re-applied without background insets, and any earlier extra padding is reset
        // to zero.
        setExtraPadding(0, 0, 0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        /// Set the Background
        Rect iconRect = getIconRect();

        if (iconRect != null) {
            if (mBackground != null) {
                // The background frame grows beyond the icon rect by the scaled insets on every
                // side.
                mBackground.setBounds(iconRect.left - RECT_LEFT,
                                iconRect.top - RECT_TOP,
                                iconRect.right + RECT_RIGHT,
                                iconRect.bottom + RECT_BOTTOM);
            }

            // position the selection to the top right

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();


            // The badge is a square one fifth of the smaller side, shifted to overlap the icon's
            // top right corner: a quarter of it lies left of the icon's right edge and three
            // quarters above its top. Example: a 100x150 view gives size 20; with icon right 90, x
            // = 85, but 85 + 20 > 100, so x = 80; with icon top 10, y = 10 - 15 = -5, clamped to
            // 0.
            int size = Math.min(width, height) / 5;
            int x = iconRect.right - size / 4;
            int y = iconRect.top - ((size * 3) / 4);

            if (x + size > width) {
                x = width - size;
            }

            if (y < 0) {
                y = 0;
            }

            // mDstSelection is inherited and receives the badge square placed above.
            mDstSelection.set(x, y, x + size, y + size);
        }
    }

    /**
     * If the directory view displays the background, the provided padding is
     * added to the real padding given by the {@link #s9PatchBorders}.
     */
    public void setExtraPadding(int left, int top, int right, int bottom) {
        // Only top and bottom get the background insets; left and right use the given values
        // unchanged. Example: with RECT_TOP 15, setExtraPadding(0, 0, 0, 0) gives a top padding of
        // 15.
        if (mBackground != null) {
            super.setPadding(left, top + RECT_TOP, right, bottom
                            + RECT_BOTTOM);
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn after super.onDraw, using the bounds set in onLayout.
        super.onDraw(canvas);
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
    }

    @Override
    protected View createIco(int i) {
        // With no entries the index is ignored and a plain folder icon is returned; this covers
        // both empty directories and views that have not loaded yet.
        if (mEntries.size() == 0) {
            final ViewImage2 ico = new ViewImage2(getContext());
            // A copy, so each view gets its own bitmap and the shared static icon is never handed
            // out directly.
            ico.setImage(mBitmapIconFolder.copy(mBitmapIconFolder.getConfig()
                            , false));
            return ico;
        }

        final DTO entry = mEntries.get(i);
        final IDataSourceViewGetter.ViewType
                        itemViewType = Utils.getItemViewTypeEnum
                        (entry);
        switch (itemViewType) {
            case Image:
                // Image previews come from the view getter and are then adapted for the small
                // tile: no info button, a different checkbox style and fit-outside scaling.
                ViewImage2 img = mViewGetter.getViewImage(i, DTOContainer
                                .CreateOk(entry),
                                null, this, false, null);

                img.setInfoButtonEnabled(false);
                img.setSelectionCheckboxStyle(false);
                img.setScaleTypeFitOutside();
                return img;

            case Video:
                // Video previews are created by the view getter using the executor passed to the
                // constructor.
                return mViewGetter.getViewVideo(i, entry, null,this,
                                false, mVideoExecutorService, null);
            case Folder:
                final ViewImage2 folder = new ViewImage2(getContext());
                folder.setImage(mBitmapIconFolder.copy(mBitmapIconFolder
                                .getConfig(), false));
                return folder;
            // Every other entry type gets a copy of the generic file icon.
            default:
                final ViewImage2 file = new ViewImage2(getContext());
                file.setImage(mBitmapIconRegular.copy(mBitmapIconRegular.getConfig(),
                                false));
                return file;
        }
    }

    /**
     * A DTO without a mime type is guessed from its display name, or from the last segment of its
     * id when it has no display name.
     */
    private static MimeType getMimeType(DTO dto) {
        final Result<MimeType, DSErr> mimeTypeR = dto.get(DTMimeType.class);
        if (mimeTypeR.isOk()) {
            return mimeTypeR.get();

        } else {
            // guess the mime type from the display name, falling back to the last id segment
            return MimeType.guess(dto.get
                            (DTDisplayName.class, dto.get(DTId.class).get()
                                            .getLastSegment()));

        }
    }
    /**
     * A null filter accepts every entry; an entry whose mime type cannot be determined is
     * rejected.
     */
    private boolean ok(final DTO currentDTO) {

        if (mMimeTypeFilter == null) {
            return true;
        }

        final MimeType mimeType = getMimeType(currentDTO);

        if (mimeType == null) {
            return false;
        }
        return mMimeTypeFilter.apply(mimeType);
    }

    /**
     * Use asynchronous to set images and/or directories in the directory
     * view.
     *
     * @param dataSources The pool used to resolve the directory and its
     * entries.
     * @param directoryId The directory id, from which the views are
     * loaded.
     */
    @SuppressLint("Assert")
    public synchronized void setImagesByFolder(final DataSourcePool
                    dataSources, final Id directoryId) {
        // Check if the directory ID has a corresponding DS.
        final Optional<DataSource> optionalSource = dataSources.getDataSource(directoryId);
        // Without a data source for the id, the error state is set right away on the calling
        // thread and no worker is started.
        if (optionalSource.isPresent()) {
            final DataSource dataSource = optionalSource.get();
            // Captured before mSetter is replaced so that the new worker can stop the old one.
            final Thread oldSetter = mSetter;
            mSetter = Forked.fork(new Runnable() {

                // Carries the directory DTO from the IO step to the thread that writes
                // representatives back into the cache.
                RefObject<DTO> dirDTO = new RefObject<>();

                @Override
                public void run() {
                    try {
                        // wait for other running task to finish
                        Interrupt.killThread(oldSetter);

                        // Set Loading and clear flags
                        main.ran(new Runnable() {
                            @Override
                            public void run() {
                                setStateLoading();
                                clearrAllIcons();
                                invalidate();
                            }
                        });

                    } catch (InterruptedException e) {
                        // If the worker is interrupted while stopping the previous worker or while
                        // waiting for the main-thread reset, it ends without touching the view.
                        return;
                    }

                    // DB IO happens here!
                    final UIStates.Function0<Result<List<DTO>, DSErr>> bg = new UIStates.Function0<Result<List<DTO>, DSErr>>() {
                        @Override
                        public Result<List<DTO>, DSErr> apply() {
                            // Step one resolves the directory itself; an error here ends the whole
                            // load with that error.
                            final Result<DTO, DSErr> dirDTOResult = DS.get
                                            (dataSources, directoryId);
                            if (dirDTOResult.hasErr()) {
                                return Result.err(dirDTOResult.getErr());
                            }

                            dirDTO.set(dirDTOResult.get());

                            // Fast path: reuse representative ids already stored in the directory
                            // DTO, as written back by an earlier load.
                            final Result<List<Id>, DSErr> iconRepresentatives = dirDTOResult.get().get(DTRepresentatives.class);
                            if (iconRepresentatives.isOk()) {
                                // Only the first mCountOfPreviews ids are looked up; an id whose
                                // lookup fails is dropped silently and does not set the filter
                                // flag.
                                final int count = Math.min(iconRepresentatives.get().size(),
                                                mCountOfPreviews);

                                final List<DTO> representatives = new ArrayList<>(count);
                                boolean filter = false;
                                for (int x = 0; x < count; x++) {
                                    final Result<DTO,DSErr> dtoR = DS.get(dataSources ,iconRepresentatives.get().get(x));
                                    if (dtoR.isOk()) {
                                        final DTO currentDTO = dtoR.get();
                                        // Directories always pass; other entries must pass the
                                        // mime filter, and a rejection sets the filter flag.
                                        if ((currentDTO.get(DTEntryType.class)
                                                        .get() == EntryType.Directory)
                                                        || (mMimeTypeFilter == null) || ok(
                                                        currentDTO)) {
                                            representatives.add(dtoR.get());
                                        } else {
                                            filter = true;
                                        }
                                    }
                                }
                                // The fast path result is used unless the filter rejected
                                // something and too few entries remain. Example: with one preview
                                // slot and a stored representative that the filter rejects, the
                                // list is empty and the flag is set, so the children query runs.
                                if (!filter || (representatives.size() >= mCountOfPreviews)) {
                                    return Result.ok(representatives);
                                }
                            }

                            // Whether the pool has a cache is read once here and used inside the
                            // query lambda.
                            final boolean cache = dataSources.getCache().isPresent();

                            // do query
                            return dataSource.execute(DataSource.IsolationLevel.None, (t) -> {
                                // Queries all children of the directory; the same query object is
                                // the key for the cache iterator lookup and for storing the
                                // iterator.
                                final DSQuery.Query cqadetAlle = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(),
                                                directoryId);
                                // Walks the iterator one step at a time and collects non-directory
                                // entries that pass the filter until mCountOfPreviews are found.
                                // It stops on a move error or when a move advances zero steps, and
                                // it remembers the last directory seen.
                                final Function<Result<List<DTO>, DSErr>, Iterator<DTO>>
                                                fr2 = new
                                                Function<Result<List<DTO>, DSErr>, Iterator<DTO>>() {
                                                    @Override
                                                    public Result<List<DTO>, DSErr> apply(Iterator<DTO> iterator) {
                                                        final List<DTO> representatives = new ArrayList<>();
                                                        DTO lastDir = null;
                                                        while (true) {
                                                            final Result<Long, DSErr> moveR = iterator.move
                                                                            (1L);
                                                            if (moveR.isOk()) {
                                                                if (moveR.get() > 0) {
                                                                    // An entry whose getCurrent fails is skipped and the
                                                                    // walk continues.
                                                                    final Result<DTO, DSErr> currentR = iterator.getCurrent();
                                                                    if (currentR.isOk()) {
                                                                        final DTO currentDTO = currentR.get();
                                                                        if (currentDTO.get(DTEntryType.class).get() ==
                                                                                        EntryType.Directory) {
                                                                            lastDir = currentR.get();
                                                                        }

                                                                        // The empty branch skips directories and
                                                                        // filtered-out entries, so only accepted files are
                                                                        // collected.
                                                                        if (currentR.get().get(DTEntryType.class).get() ==
                                                                                        EntryType
                                                                                                        .Directory
                                                                                        || ((mMimeTypeFilter != null)
                                                                                        && !ok
                                                                                        (currentDTO))) {
                                                                        } else if (!currentR.hasErr()) {
                                                                            representatives.add(currentR.get());
                                                                        }

                                                                        if (representatives.size() >= mCountOfPreviews) {
                                                                            break;
                                                                        }
                                                                    }
                                                                } else {
                                                                    break;
                                                                }
                                                            } else {
                                                                break;
                                                            }
                                                        }
                                                        // If too few files were found, the last directory
                                                        // seen fills the slot. Example: children [dirA,
                                                        // rejected pdf, dirB] with one slot collect nothing,
                                                        // so the result is [dirB].
                                                        if (representatives.size
                                                                        () < mCountOfPreviews &&
                                                                        lastDir != null) {
                                                            representatives.add(lastDir);
                                                        }
                                                        // With a cache present, storing the iterator is
                                                        // handed off to a background task after it has been
                                                        // walked.
                                                        if (dataSources.getCache().isPresent()) {
                                                            Task.create(Exec
                                                                                            .inBackground
                                                                                                            (),
                                                                            () -> DataSourceCache.putIterator(dataSources.getCache().get(),
                                                                                            dataSource,
                                                                                            cqadetAlle,
                                                                                            iterator));
                                                        }
                                                        return Result.ok(representatives);
                                                    }
                                                };
                                // A cached iterator is used only when it revalidates and yields at
                                // least one entry; otherwise the live query below runs.
                                if (cache) {
                                    final Result<Iterator<DTO>, DSErr> iteratorC =
                                                    DataSourceCache.getIterator(dataSources.getCache
                                                                                    ().get(),
                                                                    dataSource, cqadetAlle);
                                    if (iteratorC.isOk()) {
                                        final Result<Iterator<DTO>, DSErr> validI = iteratorC.get().revalidate();
                                        if (validI.isOk()) {
                                            final Result<List<DTO>, DSErr> re = fr2.apply(validI.get());
                                            if (re.isOk() && (re.get().size() > 0)) {
                                                return re;
                                            }
                                        }
                                    }
                                }
                                // The fresh query runs the same walk over its result iterator.
                                return DS.query(dataSource, cqadetAlle, fr2);
                            });
                        }
                    };

                    try {
                        // The permit is held only around the IO step and is released in finally,
                        // even when bg throws.
                        mFileLock.acquire();
                        final Result<List<DTO>, DSErr> qR;
                        try {
                            qR = bg.apply();
                        } finally {
                            mFileLock.release();
                        }

                        if (qR.isOk()) {
                            // On a separate thread, found ids are stored as the directory's
                            // representatives, but only when the DTO has none yet; this feeds the
                            // fast path of later loads.
                            Forked.fork(new Runnable() {
                                @Override
                                public void run() {
                                    DTO dir = dirDTO.get();

                                    // store the found representatives in the cached directory dto
                                    if (dir.get(DTRepresentatives.class, null) == null) {
                                        final List<Id> representativesIDs = new ArrayList<>(qR.get().size());
                                        for (DTO dto : qR.get()) {
                                            representativesIDs.add(dto.get(DTId.class, null));
                                        }

                                        final DTO withReprAsCache = DTOBuilder.define(dir).put(DTRepresentatives.class, new DTRepresentatives
                                                        (representativesIDs)).create();

                                        DataSourceCache.putDTO(VFS.getCache(),
                                                        withReprAsCache).logErr();
                                    }
                                }
                            });

                            main.ran(new Runnable() {
                                @Override
                                public void run() {
                                    // mEntries must be replaced before icons are built, because
                                    // createIco reads entries by index from it.
                                    mEntries = qR.get();
                                    boolean ok = true;
                                    for (DTO dto : qR.get()) {
                                        // The first icon that fails sets the error state and stops
                                        // building the remaining icons, so setStateOk is skipped.
                                        try {
                                            createNextIco();
                                        } catch (Throwable e) {
                                            ok = false;
                                            final Err<Object> eEX = new
                                                            Err<Object>
                                                            (ViewDirectory.this, "Can't create ico for: " + dto
                                                                            .get
                                                                                    (DTId.class).get().toString(), e);
                                            setStateError(eEX);
                                            break;
                                        }
                                    }
                                    if (ok) {
                                        setStateOk();
                                    }

                                    // force a new layout pass of this view and its parent
                                    main.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped when the view has no parent.
                                            if (getParent() != null) {
                                                View parent = (View) getParent
                                                                ();
                                                forceLayout();
                                                requestLayout();
                                                invalidate();

                                                parent.requestLayout();
                                            }
                                        }
                                    });

                                }
                            });

                        } else {
                            // A failed IO step is shown as the error state on the main thread.
                            main.ran(new Runnable() {
                                @Override
                                public void run() {
                                    setStateError(qR.getErr());
                                }
                            });
                        }
                    } catch (SwitchingException e) {
                    } catch (InterruptedException e) {
                    }
                }
            });
        } else {
            // Could not find a DS provider for directoryId
            setStateError(new Err<String>(null,
                            "Can't find source for id: " +
                                            directoryId));
        }
    }


    /**
     * These detach and attach overrides only delegate to the superclass.
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }


    @Override
    protected synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Use the following method to prevent that old background task (like
     * loading selection counters etc) modifies or changes by late execution
     * away the current state.
     * @return the new sequence number
     */
    public int nextSequence(){
       // Callers keep the returned value and later compare it with currentSequence to tell whether
       // a newer update has started.
       return mSetSelectionCounter.incrementAndGet();
    }

    public int currentSequence(){
        return mSetSelectionCounter.get();
    }

    public int getSelectionCount(){
        return mCurrentSelectionCount.get();
    }

    public void setSelectionCount(final int count) {

        // A count of zero or less clears the badge: the sequence is bumped so pending badge tasks
        // drop their results, the count is reset at once, and the bitmap is cleared on the main
        // thread unless a newer update started meanwhile.
        if (count <= 0) {
            final int sequence = mSetSelectionCounter.incrementAndGet();
            mCurrentSelectionCount.set(0);
            Task.create(Exec.inMain(), () -> {
                // skip, if a newer selection update has been started meanwhile
                if (sequence != mSetSelectionCounter.get()) {
                    return Result.none();
                }

                mCurrentSelectionCount.set(0);
                setBitmapSelection(null);
                invalidate();

                return Result.none();

            });

            return;
        }
        // only update, if not equal
        if (mCurrentSelectionCount.getAndSet(count) == count) {
            return;
        }



        // The new sequence makes any older badge task still in flight discard its bitmap.
        final int sequence = mSetSelectionCounter.incrementAndGet();

        // do background loading thingy first
        Task.create(Exec.inBackground(), () -> {
            // Returns early without drawing when a newer update has already started.
            if(sequence<mSetSelectionCounter.get()){
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            // The badge is a 24 dp disc, and the text starts from 18 dp before the loop shrinks
            // it.
            int wh = UIProperties.dipToPix(24);
            int fs = UIProperties.dipToPix(18);


            final Bitmap bitmap = Bitmap.createBitmap(wh, wh, Bitmap
                            .Config.ARGB_4444);
            // Clears the bitmap to fully transparent so only the disc shows.
            bitmap.eraseColor(0);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            final Canvas canvas = new Canvas(bitmap);

            paint.setColor(mSelectionCounterColor);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawArc(new RectF(0, 0, wh, wh), 0, 360, true, paint);

            paint.setColor(Color.WHITE);
            final String text = "" + count;

            // use an iterative approach to place the text
            // inside the center of the canvas
            paint.setTextSize(fs);

            Rect bounds = new Rect();

            final int clipMargin = 4;
            final int clipRadius = (wh >> 1) - clipMargin;
            final int clipRadiusSq = clipRadius * clipRadius;
            int x;
            int y;
            int dx;
            int dy;
            // Each pass shrinks the text size by 4 px and centers the text bounds, repeating while
            // their top left corner lies at or beyond radius wh/2 - 4 from the center. Example: wh
            // 48 gives radius 20 and square 400; at size 32 bounds of 18x24 give x 15, y 12, dx
            // -9, dy -12, and 81 + 144 = 225 < 400 ends the loop.
            do {
                fs -= clipMargin;
                paint.setTextSize(fs);
                paint.getTextBounds(text, 0, text.length(), bounds);

                // the getTextBounds are using the bottom-up coordinate system,
                // therefore we must flip
                final int t = bounds.bottom;
                bounds.bottom = -bounds.top;
                bounds.top = t;

                x = (wh - bounds.width()) / 2;
                y = (wh - bounds.height()) / 2;
                dx = x - (wh >> 1);
                dy = y - (wh >> 1);
            } while (dx * dx + dy * dy >= clipRadiusSq);

            // now offset the coordinates again
            // to fit inside our draw canvas
            bounds.left += x;
            bounds.right += x;
            bounds.bottom += y;
            bounds.top += y;

            final float textWidth = paint.measureText(text);
            paint.setTextAlign(Paint.Align.LEFT);

            // the y coordinate is bottom-up
            canvas.drawText(text, (wh - textWidth) / 2f,
                            bounds.bottom, paint);

            return Result.ok(bitmap);

        }).whenDone(Exec.inMain(), bitmapR -> {
            // skip, if a newer selection update has been started meanwhile
            if(sequence<mSetSelectionCounter.get()){
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            if (bitmapR.hasErr()) {
                return bitmapR;
            }

            setBitmapSelection(bitmapR.get());
            postInvalidate();
            return bitmapR;
        });
    }

    /**
     * Every Runnable passed to post goes through main.run, and post always returns true.
     */
    @Override
    public boolean post(Runnable action) {
        main.run(action);
        return true;
    }
}
