package de.brilaro.android.filepicker;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import std.Destroyable;
import std.Err;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The entries of a folder of a source: folders first, then the files passing the mime filter,
 * sorted by last change. Loading runs off the main thread (after the required permissions are
 * granted); errors go to the error callback.
 */
class DTOAdapter extends MVAbsAdapter implements IAdapterId, IAdapterViewSize, Destroyable {

    interface OnError {
        Result<None, ? extends Err<?>> onError(DTOAdapter adapter, Err<?> err);
    }

    private final ContextProvider mContextProvider;
    private final ISourceManager.ISource mSource;
    private final IDataSourceViewGetter mViewGetter;
    private final Id mFolder;
    private final ViewFilePickerLoading mLoadingView;
    private final OnError mOnError;
    private final DTMimeType.MimeType.Filter mFilter;
    private final ExecutorService mExecMain;
    private final ListeningExecutorService mVideoExecutor;
    private final FilePickerSettings.Sorting mSorting;
    private final String mLoadingKey = "DTOAdapter" + System.identityHashCode(this);
    private List<DTO> mEntries = new ArrayList<>();
    private Task<None> mPermissions = Task.create(Result.none());
    private boolean mPrepareViews;
    private boolean mDestroyed;

    DTOAdapter(ContextProvider contextProvider, ISourceManager.ISource source, IDataSourceViewGetter viewGetter, Id folder,
               ViewFilePickerLoading loadingView, OnError onError, DTMimeType.MimeType.Filter filter,
               ExecutorService execMain, ListeningExecutorService videoExecutor, FilePickerSettings.Sorting sorting) {
        mContextProvider = contextProvider;
        mSource = source;
        mViewGetter = viewGetter;
        mFolder = folder;
        mLoadingView = loadingView;
        mOnError = onError;
        mFilter = filter;
        mExecMain = execMain;
        mVideoExecutor = videoExecutor;
        mSorting = sorting;
    }

    /** Loading waits until the permissions of the features are granted. */
    void requireFeatures(ServicePermissions<?> permissions, ServicePermissions.Feature... features) {
        if (permissions != null) {
            mPermissions = permissions.requireFeatures(features);
        }
    }

    void setPrepareViewsEnabled(boolean enabled) {
        mPrepareViews = enabled;
    }

    Id getFolder() {
        return mFolder;
    }

    ISourceManager.ISource getSource() {
        return mSource;
    }

    /** Reads the folder again; onDone runs on the main thread after the list changed. */
    void refresh(Runnable onDone) {
        if (mLoadingView != null) {
            mLoadingView.enabledLoadingTimeout(mLoadingKey, true, false);
        }
        mPermissions.whenDoneWithTask(Exec.inBackground(), p -> {
            if (p.hasErr()) {
                return Task.create(Result.err(p.getErr()));
            }
            return Task.create(Exec.inBackground(), this::load);
        }).whenDone(Exec.inMain(), r -> {
            if (mLoadingView != null) {
                mLoadingView.disableLoading(mLoadingKey);
            }
            if (mDestroyed) {
                return Result.none();
            }
            if (r.isOk()) {
                mEntries = r.get();
                notifyDataSetChanged();
            } else if (mOnError != null) {
                mOnError.onError(this, r.getErr());
            }
            if (onDone != null) {
                onDone.run();
            }
            return Result.none();
        });
    }

    private Result<List<DTO>, DSErr> load() {
        DSQuery.Query q = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), mFolder);
        Result<List<DTO>, DSErr> r = DS.query(mSource.getDataSource(), q);
        if (r.hasErr()) {
            return r;
        }
        List<DTO> dirs = new ArrayList<>();
        List<DTO> files = new ArrayList<>();
        for (DTO d : r.get()) {
            if (d.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
                dirs.add(d);
            } else if (mFilter == null || accepted(d)) {
                files.add(d);
            }
        }
        Comparator<DTO> byChange = Comparator.comparingLong(d -> d.get(DTLastMod.class, 0L));
        files.sort(mSorting == FilePickerSettings.Sorting.LastModifiedAscedning ? byChange : byChange.reversed());
        dirs.addAll(files);
        return Result.ok(dirs);
    }

    private boolean accepted(DTO d) {
        IDataSourceViewGetter.ViewType t = Utils.getItemViewTypeEnum(d);
        if (t == IDataSourceViewGetter.ViewType.Image) {
            return mFilter.apply(DTMimeType.MimeType.Image);
        }
        if (t == IDataSourceViewGetter.ViewType.Video) {
            return mFilter.apply(DTMimeType.MimeType.Video);
        }
        return mFilter.apply(DTMimeType.MimeType.Other);
    }

    /** Whether the folder holds files (not only folders). */
    boolean hasFiles() {
        for (DTO d : mEntries) {
            if (Utils.getItemViewTypeEnum(d) != IDataSourceViewGetter.ViewType.Folder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public DTO getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Result<Id, DSErr> getId(int position) {
        if (position < 0 || position >= mEntries.size()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no entry " + position));
        }
        return mEntries.get(position).get(DTId.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        DTO dto = mEntries.get(position);
        switch (Utils.getItemViewTypeEnum(dto)) {
            case Image:
                return mViewGetter.getViewImage(position, DTOContainer.CreateOk(dto), convertView, parent, position % 2 == 1, null);
            case Video:
                return mViewGetter.getViewVideo(position, dto, convertView, parent, position % 2 == 1, mVideoExecutor, null);
            case Folder:
                return mViewGetter.getViewDirectory(position, dto, convertView, parent, position % 2 == 1);
            default:
                return mViewGetter.getViewRegular(position, dto, convertView, parent, position % 2 == 1);
        }
    }

    @Override
    public View getSize(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
