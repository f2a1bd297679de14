package de.brilaro.android.filepicker;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The entries of one folder of a source. A click on a folder opens it; a click on a file selects
 * it or tells the click listener, as the selection start mode says. Going up leaves the folders
 * opened here one by one, then tells the go-up listener.
 */
class FilePickerViewFolder implements ImplFilePickerBasic.IFilePickerView {

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mPermissions;
    private final IFileSelection mSelection;
    private final ISourceManager.ISource mSource;
    private final FilePickerSettings.ViewTypeFiles mViewType;
    private final ImplDataSourceViewGetter<?> mViewGetter;
    private final LayoutFrame mView;
    private final MVW_BasicScrollList<DTOAdapter> mList;
    private final ViewFilePickerLoading mLoading;
    private final Deque<Id> mOpened = new ArrayDeque<>();
    private Id mFolder;
    private Id mCustomRoot;
    private DTMimeType.MimeType.Filter mFilter;
    private MCSHFileSelection mMCSHFileSelection;
    private IFilePicker.SelectionStartMode mStartMode = IFilePicker.SelectionStartMode.NONE;
    private IFilePicker.OnChangeIdListener mOnChangeId;
    private IFilePicker.OnChangeLocNameListener mOnChangeLocName;
    private IFilePicker.OnHasFilesChangedListener mOnHasFilesChanged;
    private IFilePicker.OnClickListener mOnClick;
    private IFilePicker.OnLongPressListener mOnLongPress;
    private OnGoUpListener mOnGoUp;
    private boolean mSourcePrefix;

    @SuppressWarnings({"unchecked", "rawtypes"})
    FilePickerViewFolder(ContextProvider contextProvider, ServicePermissions<?> permissions, IFileSelection selection,
                         FilePickerSettings.ViewTypeFiles viewType, ISourceManager.ISource source) {
        mContextProvider = contextProvider;
        mPermissions = permissions;
        mSelection = selection;
        mViewType = viewType;
        mSource = source;
        mViewGetter = new ImplDataSourceViewGetter<>(contextProvider.getContext(), SM.getDSP());
        if (viewType != null && viewType.mViewGetterListener != null) {
            ((IDataSourceViewGetter) mViewGetter).registerListener(viewType.mViewGetterListener);
        }
        mView = new LayoutFrame(contextProvider.getContext());
        if (viewType instanceof FilePickerSettings.VTF_Scroll && ((FilePickerSettings.VTF_Scroll) viewType).mHorizontal) {
            MVW_ScrollListHorz<DTOAdapter> l = new MVW_ScrollListHorz<>(contextProvider.getContext());
            l.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
            l.setGravity(android.view.Gravity.FILL);
            mList = l;
        } else {
            MVW_GridVertFixedSize<DTOAdapter> g = new MVW_GridVertFixedSize<>(contextProvider.getContext());
            g.setDesiredSizeAndColumnCount(UIProperties.dipToPix(80), UIProperties.dipToPix(160), UIProperties.IsScreenTablet() ? 5 : 3);
            g.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
            mList = g;
        }
        mList.setChildrenClickable(true);
        mList.getClickedHandler().registerListner((v, pos) -> onClicked(v, pos));
        mList.getLongPressedHandler().registerListner(new de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed.MCSHLongPressedAndRelasedListener() {
            private boolean mPressToListener;

            @Override
            public void onLongPressed(View view, int index) {
                DTO dto = mList.getAdapter().getItem(index);
                mPressToListener = false;
                if (mStartMode == IFilePicker.SelectionStartMode.LONG_PRESS && mSelection.isEmpty()) {
                    select(dto);
                } else if (mOnLongPress != null) {
                    mPressToListener = true;
                    mOnLongPress.onHasLongPressed(mSource, dto, view);
                }
            }

            @Override
            public void onLongPressRelease(View view, int index) {
                if (mOnLongPress != null && mPressToListener) {
                    mPressToListener = false;
                    mOnLongPress.onUpAfterLongPress(mSource, mList.getAdapter().getItem(index), view);
                }
            }
        });
        mView.addView(mList.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLoading = new ViewFilePickerLoading(contextProvider.getContext());
        mView.addView(mLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    ViewFilePickerLoading getLoadingView() {
        return mLoading;
    }

    private void onClicked(View v, int pos) {
        DTO dto = mList.getAdapter().getItem(pos);
        if (Utils.getItemViewTypeEnum(dto) == de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter.ViewType.Folder) {
            mOpened.push(mFolder);
            open(dto.get(DTId.class).get(), dto.get(DTDisplayName.class, null));
            return;
        }
        switch (mStartMode) {
            case SINGLE_CLICK:
                select(dto);
                break;
            case LONG_PRESS:
                if (!mSelection.isEmpty()) {
                    select(dto);
                    break;
                }
                // fall through: a plain click
            default:
                if (mOnClick != null) {
                    mOnClick.onHasClickedFile(mSource, dto, v);
                }
        }
    }

    /** A second click deselects in Single mode; otherwise the file is selected. */
    private void select(DTO dto) {
        Id id = dto.get(DTId.class).get();
        if (mSelection.has(id) && mSelection.getSelectionType() == IFileSelection.SelectionType.Single) {
            mSelection.deselect(id);
        } else {
            mSelection.select(id);
        }
    }

    private Task<View> open(Id folder, String name) {
        mFolder = folder;
        DTOAdapter adapter = new DTOAdapter(mContextProvider, mSource, mViewGetter, folder, mLoading, (a, err) -> {
            // a source that wants its login (e.g. the cloud while logged out) asks for it, then the folder is read again
            return std.Lang.matchTrace(err, std.Lang.unmatched(o -> {
                Dlg.fixShowError(mContextProvider.getContext(), err, Optional.some(new DefaultSourceNameProvider()));
                return Result.none();
            }), std.Lang.is(std.datasource.DSErr.class, std.datasource.DSErr.DSErrType.AuthenticationDenied, denied -> {
                mSource.login(mContextProvider).whenDone(std.concurrent.Exec.inMain(), r -> {
                    if (r.isOk() && a == mList.getAdapter()) {
                        open(folder, name);
                    }
                    return Result.none();
                });
                return Result.none();
            }));
        }, mFilter, null, null, mViewType instanceof FilePickerSettings.VTF_Scroll
                ? ((FilePickerSettings.VTF_Scroll) mViewType).mSorting : FilePickerSettings.Sorting.LastModifiedDescending);
        if (mSource.getDataSourceId().equals("mediastore") || mSource.getDataSourceId().equals("local-fs")) {
            adapter.requireFeatures(mPermissions, ServicePermissions.Feature.ReadExternalStorage);
        }
        DTOAdapter old = mList.getAdapter();
        if (old != null) {
            old.destroy();
        }
        if (mMCSHFileSelection != null) {
            mList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
            mMCSHFileSelection.destroy();
        }
        mList.setAdapter(adapter);
        mMCSHFileSelection = new MCSHFileSelection(mList.getModview(), adapter, mSelection);
        mList.getModview().addChildrenStateHandler(mMCSHFileSelection);
        Task.SettableTask<View> done = Task.SettableTask.create();
        adapter.refresh(() -> {
            if (mOnChangeId != null) {
                mOnChangeId.onHasChangedId(mSource, Optional.some(folder));
            }
            if (mOnChangeLocName != null) {
                String loc = name != null && !name.isEmpty() ? name : mContextProvider.getContext().getString(mSource.getResIdName());
                if (mSourcePrefix && name != null && !name.isEmpty()) {
                    loc = mContextProvider.getContext().getString(mSource.getResIdName()) + ": " + name;
                }
                mOnChangeLocName.onHasChangedLocName(Optional.some(loc));
            }
            if (mOnHasFilesChanged != null) {
                mOnHasFilesChanged.onHasFilesChanged(adapter.hasFiles());
            }
            done.set(Result.ok(mView));
        });
        return done;
    }

    /** The files (not folders) shown. */
    void forEachFile(java.util.function.Consumer<Id> fn) {
        DTOAdapter a = mList.getAdapter();
        if (a == null) {
            return;
        }
        for (int i = 0; i < a.getCount(); i++) {
            DTO d = a.getItem(i);
            if (Utils.getItemViewTypeEnum(d) != de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter.ViewType.Folder) {
                fn.accept(d.get(DTId.class).get());
            }
        }
    }

    @Override
    public Task<View> load(IFilePicker.LocationSettings locSettings) {
        mOpened.clear();
        Id root = mCustomRoot != null ? mCustomRoot : mSource.getRootDirectory();
        Id folder = locSettings != null && locSettings.getDirectory().isPresent() ? locSettings.getDirectory().get() : root;
        if (!folder.equals(root)) {
            mOpened.push(root);
        }
        return open(folder, null);
    }

    @Override
    public Task<None> goUp() {
        if (mOpened.isEmpty()) {
            if (mOnGoUp != null) {
                mOnGoUp.onGoUp();
            }
            return Task.create(Result.none());
        }
        return open(mOpened.pop(), null).whenDone(std.concurrent.Exec.inMain(), r -> r.hasErr() ? Result.err(r.getErr()) : Result.none());
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        return mFolder == null ? Optional.none() : Optional.some(mFolder);
    }

    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {
        if (mFolder == null) {
            return Optional.none();
        }
        return Optional.some(new IFilePicker.LocationSettings(mSource.getId(), Optional.some(mFolder), Optional.none(), Optional.none()));
    }

    @Override
    public void onViewRemove() {
        if (mMCSHFileSelection != null) {
            mList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
        }
    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders) {
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilter = filter;
        mViewGetter.setViewDirectoryMimeTypeFilter(filter);
        if (mFolder != null) {
            open(mFolder, null);
        }
    }

    @Override
    public void destroy() {
        DTOAdapter a = mList.getAdapter();
        if (a != null) {
            a.destroy();
        }
        if (mMCSHFileSelection != null) {
            mMCSHFileSelection.destroy();
        }
        mViewGetter.clearListener();
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (mList.getAdapter() != null) {
            mList.getAdapter().notifyDataSetInvalidated();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mList.getAdapter() != null) {
            mList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener) {
    }

    @Override
    public void setLongPressListener(IFilePicker.OnLongPressListener listener) {
        mOnLongPress = listener;
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mList;
    }

    @Override
    public void setCustomRootId(Id rootId) {
        mCustomRoot = rootId;
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mList.setPaddingLayout(left, top, right, bottom);
    }

    @Override
    public void setOnChangeIdListener(IFilePicker.OnChangeIdListener l) {
        mOnChangeId = l;
    }

    @Override
    public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener l) {
        mOnChangeLocName = l;
    }

    @Override
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener l) {
        mOnHasFilesChanged = l;
    }

    @Override
    public void useSourcePrefixForLocName(boolean useSourcePrefixForLocName) {
        mSourcePrefix = useSourcePrefixForLocName;
    }

    @Override
    public void setOnGoUpListener(OnGoUpListener l) {
        mOnGoUp = l;
    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
        mStartMode = mode;
    }

    @Override
    public void setOnClickListener(IFilePicker.OnClickListener l) {
        mOnClick = l;
    }
}
