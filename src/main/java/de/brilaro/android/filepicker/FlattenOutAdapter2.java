package de.brilaro.android.filepicker;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import std.Destroyable;
import std.Err;
import std.None;
import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The rows of the flattened-out picker: an optional header, then one row per folder of every
 * visible source (the folders directly below the source's root), each a ViewFolderFlattenOut
 * with the files of that folder. Sources are read on the executor; a failing source goes to the
 * error callback and its folders are left out.
 */
class FlattenOutAdapter2 extends MVAbsAdapter implements Destroyable {

    /** A row: a folder of a source (both null for the header). */
    static final class Item {
        private final ISourceManager.ISource mSrc;
        private final DTO                    mDTO;

        Item(ISourceManager.ISource src, DTO dto) {
            mSrc = src;
            mDTO = dto;
        }

        ISourceManager.ISource getSrc() {
            return mSrc;
        }

        DTO getDTO() {
            return mDTO;
        }
    }

    interface OnError {
        Object onError(FlattenOutAdapter2 adapter, Err<?> err, ISourceManager.ISource src);
    }

    interface OnClickedFileListener {
        void onClickedFile(View view, ISourceManager.ISource src, DTO dto);
    }

    interface OnLongPressFileListener {
        void onLongPressedFile(View view, ISourceManager.ISource src, DTO dto);

        void onLongPressReleaseFile(View view, ISourceManager.ISource src, DTO dto);
    }

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mPermissions;
    private final ExecutorService mExec;
    private final IFileSelection mSelection;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    private final IDataSourceViewGetter mViewGetter;
    private final OnError mOnError;
    private final ViewFolderFlattenOut.JoinedErrorQueue mErrorQueue;
    private List<Item> mItems = new ArrayList<>();
    private View mHeaderView;
    private Integer mLoadingViewsColor;
    private OnClickedFileListener mOnClickedFile;
    private OnLongPressFileListener mOnLongPressFile;
    private volatile boolean mDestroyed;

    FlattenOutAdapter2(ContextProvider contextProvider, ServicePermissions<?> permissions, ExecutorService exec,
                       IFileSelection selection, FilePickerSettings.VTR_FlattenOut viewTypeRoot,
                       FilePickerSettings.ViewTypeFiles viewTypeFiles, IDataSourceViewGetter viewGetter, OnError onError,
                       ViewFolderFlattenOut.JoinedErrorQueue errorQueue) {
        mContextProvider = contextProvider;
        mPermissions = permissions;
        mExec = exec;
        mSelection = selection;
        mViewTypeFiles = viewTypeFiles;
        mViewGetter = viewGetter;
        mOnError = onError;
        mErrorQueue = errorQueue;
    }

    void setOnClickedFileListener(OnClickedFileListener l) {
        mOnClickedFile = l;
    }

    void setOnLongPressFileListener(OnLongPressFileListener l) {
        mOnLongPressFile = l;
    }

    void setHeaderView(View header) {
        mHeaderView = header;
    }

    void setLoadingViewsColor(Integer color) {
        mLoadingViewsColor = color;
    }

    /** Reads the folders of all sources again; done runs on the main thread afterwards. */
    void refresh(Procedure<None> done) {
        Task.create(mExec, () -> {
            List<Item> items = new ArrayList<>();
            for (ISourceManager.ISource src : SM.get().getSources()) {
                if (!src.isVisible()) {
                    continue;
                }
                DSQuery.Query q = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), src.getRootDirectory());
                Result<java.util.List<DTO>, DSErr> folders;
                try {
                    folders = DS.query(src.getDataSource(), q);
                } catch (RuntimeException e) {
                    folders = Result.err(DSErr.auto(e));
                }
                if (folders.hasErr()) {
                    DSErr err = folders.getErr();
                    Task.create(Exec.inMain(), () -> {
                        mOnError.onError(this, err, src);
                        return Result.none();
                    });
                    continue;
                }
                for (DTO d : folders.get()) {
                    if (d.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
                        items.add(new Item(src, d));
                    }
                }
            }
            return Result.ok(items);
        }).whenDone(Exec.inMain(), r -> {
            if (!mDestroyed && r.isOk()) {
                mItems = r.get();
                notifyDataSetChanged();
            }
            if (done != null) {
                done.apply(None.NIL);
            }
            return Result.none();
        });
    }

    @Override
    public int getCount() {
        return mItems.size() + (mHeaderView != null ? 1 : 0);
    }

    @Override
    public Item getItem(int position) {
        if (mHeaderView != null) {
            if (position == 0) {
                return new Item(null, null);
            }
            position--;
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        if (item.getSrc() == null) {
            return mHeaderView;
        }
        ViewFolderFlattenOut row = new ViewFolderFlattenOut(mContextProvider, mPermissions, mExec, null, mSelection,
                mViewTypeFiles, mViewGetter, mErrorQueue);
        row.setViewLoadingColor(mLoadingViewsColor);
        row.setFolder(item.getSrc(), item.getDTO());
        row.setOnClickedFileListener((view, dto) -> {
            if (mOnClickedFile != null) {
                mOnClickedFile.onClickedFile(view, item.getSrc(), dto);
            }
        });
        if (mOnLongPressFile != null) {
            row.setOnLongPressFileListener(new ViewFolderFlattenOut.OnLongPressFileListener() {
                @Override
                public void onLongPressedFile(View view, DTO dto) {
                    mOnLongPressFile.onLongPressedFile(view, item.getSrc(), dto);
                }

                @Override
                public void onLongPressReleaseFile(View view, DTO dto) {
                    mOnLongPressFile.onLongPressReleaseFile(view, item.getSrc(), dto);
                }
            });
        }
        return row;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
