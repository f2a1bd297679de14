package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import std.Destroyable;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The file picker: first the sources (a root view), then the folders of the source opened, in one
 * frame. Going up from the top folder of a source leads back to the sources.
 */
class ImplFilePickerBasic implements IFilePicker {

    /** One page of the picker: the sources or a folder. */
    interface IFilePickerView extends Destroyable {

        interface OnGoUpListener {
            void onGoUp();
        }

        void onViewRemove();

        void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders);

        void setFilterMimeType(DTMimeType.MimeType.Filter filter);

        View getView();

        void notifyDataSetInvalidated();

        void notifyDataSetChanged();

        void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener);

        void setLongPressListener(IFilePicker.OnLongPressListener listener);

        Task<None> goUp();

        Optional<Id> getCurrentLocation();

        MVW_BasicScrollList getScrollListForDnD();

        void setCustomRootId(Id rootId);

        Optional<IFilePicker.LocationSettings> getLocation();

        void setContentPadding(int left, int top, int right, int bottom);

        Task<View> load(IFilePicker.LocationSettings locSettings);

        void setOnChangeIdListener(IFilePicker.OnChangeIdListener l);

        void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener l);

        void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener l);

        void useSourcePrefixForLocName(boolean useSourcePrefixForLocName);

        void setOnGoUpListener(OnGoUpListener l);

        void setSelectionStartMode(IFilePicker.SelectionStartMode mode);

        void setOnClickListener(IFilePicker.OnClickListener l);
    }

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mPermissions;
    private final IFileSelection mSelection;
    private final FilePickerSettings.ViewTypeRoot mViewTypeRoot;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    private final SelectionStartMode mStartMode;
    private final List<IBitmapInfoProvider> mInfoProviders;
    private final LayoutFrame mFrame;
    private final IFilePickerView mSources;
    private FilePickerViewFolder mFolder;
    private IFilePickerView mShown;
    private DTMimeType.MimeType.Filter mFilter;
    private int[] mPadding;
    private Drawable mLoadingDrawable;
    private float mLoadingAlpha = 1f;
    private final List<OnChangeIdListener> mOnChangeId = new ArrayList<>();
    private final List<OnChangeLocNameListener> mOnChangeLocName = new ArrayList<>();
    private final List<OnHasFilesChangedListener> mOnHasFiles = new ArrayList<>();
    private final List<OnLongPressListener> mOnLongPress = new ArrayList<>();
    private final List<OnDoubleClickListener> mOnDoubleClick = new ArrayList<>();

    ImplFilePickerBasic(ContextProvider contextProvider, ServicePermissions<?> permissions, IFileSelection selection,
                        FilePickerSettings.ViewTypeRoot viewTypeRoot, FilePickerSettings.ViewTypeFiles viewTypeFiles,
                        SelectionStartMode startMode, List<IBitmapInfoProvider> infoProviders) {
        mContextProvider = contextProvider;
        mPermissions = permissions;
        mSelection = selection;
        mViewTypeRoot = viewTypeRoot;
        mViewTypeFiles = viewTypeFiles;
        mStartMode = startMode;
        mInfoProviders = infoProviders;
        mFrame = new LayoutFrame(contextProvider.getContext());
        if (viewTypeRoot.getType() == FilePickerSettings.RootType.FlattenOut) {
            ViewFilePickerLoading loading = new ViewFilePickerLoading(contextProvider.getContext());
            FilePickerViewSourcesFlattenOut<?> flat = new FilePickerViewSourcesFlattenOut<>(contextProvider, permissions, loading,
                    selection, (FilePickerSettings.VTR_FlattenOut) viewTypeRoot, viewTypeFiles);
            flat.setOnOpenDirectoryListener((source, dto, v) -> openSource(source, new LocationSettings(source.getId(),
                    Optional.some(dto.get(DTId.class).get()), Optional.none(), Optional.none())));
            mSources = flat;
        } else {
            FilePickerViewSources sources = new FilePickerViewSources(contextProvider, viewTypeRoot, selection);
            sources.setOnOpenSourceListener((source, rootId) -> openSource(source, null));
            mSources = sources;
        }
        wire(mSources);
    }

    private void wire(IFilePickerView v) {
        v.setOnChangeIdListener((source, folder) -> {
            for (OnChangeIdListener l : mOnChangeId) {
                l.onHasChangedId(source, folder);
            }
        });
        v.setOnChangeLocNameListener(name -> {
            for (OnChangeLocNameListener l : mOnChangeLocName) {
                l.onHasChangedLocName(name);
            }
        });
        v.setOnHasFilesChangedListener(has -> {
            for (OnHasFilesChangedListener l : mOnHasFiles) {
                l.onHasFilesChanged(has);
            }
        });
        v.setLongPressListener(new OnLongPressListener() {
            @Override
            public void onHasLongPressed(ISourceManager.ISource source, std.datasource.DTO dto, View view) {
                for (OnLongPressListener l : mOnLongPress) {
                    l.onHasLongPressed(source, dto, view);
                }
            }

            @Override
            public void onUpAfterLongPress(ISourceManager.ISource source, std.datasource.DTO dto, View view) {
                for (OnLongPressListener l : mOnLongPress) {
                    l.onUpAfterLongPress(source, dto, view);
                }
            }
        });
        v.setSelectionStartMode(mStartMode);
        v.addBitmapInfoProvider(mInfoProviders);
        if (mPadding != null) {
            v.setContentPadding(mPadding[0], mPadding[1], mPadding[2], mPadding[3]);
        }
    }

    private void show(IFilePickerView v) {
        if (mShown == v) {
            return;
        }
        if (mShown != null) {
            mShown.onViewRemove();
            mFrame.removeView(mShown.getView());
        }
        mShown = v;
        mFrame.addView(v.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private Task<View> openSource(ISourceManager.ISource source, LocationSettings loc) {
        if (mFolder != null) {
            mFolder.destroy();
        }
        mFolder = new FilePickerViewFolder(mContextProvider, mPermissions, mSelection, mViewTypeFiles, source);
        wire(mFolder);
        mFolder.setOnGoUpListener(this::showSources);
        if (mFilter != null) {
            mFolder.setFilterMimeType(mFilter);
        }
        if (mLoadingDrawable != null) {
            mFolder.getLoadingView().setBackground(mLoadingDrawable);
            mFolder.getLoadingView().setAlpha(mLoadingAlpha);
        }
        show(mFolder);
        return mFolder.load(loc);
    }

    private void showSources() {
        show(mSources);
        mSources.load(null);
    }

    @Override
    public View getView() {
        return mFrame;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<View> load(LocationSettings location) {
        if (location != null) {
            Optional<ISourceManager.ISource> source = SM.get().getSourceBySourceId(location.getSourceId());
            if (source.isPresent()) {
                return openSource(source.get(), location);
            }
        }
        show(mSources);
        return mSources.load(location);
    }

    @Override
    public IFileSelection getSelection() {
        return mSelection;
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        return mShown == null ? Optional.none() : mShown.getCurrentLocation();
    }

    @Override
    public Optional<LocationSettings> getLocationSettings() {
        return mShown == null ? Optional.none() : mShown.getLocation();
    }

    @Override
    public boolean canGoUp() {
        return mShown == mFolder && mFolder != null;
    }

    @Override
    public Task<None> goUp() {
        if (!canGoUp()) {
            return Task.create(Result.none());
        }
        return mFolder.goUp();
    }

    @Override
    public void selectAllInCurrentLocation() {
        if (canGoUp()) {
            mFolder.forEachFile(mSelection::select);
        }
    }

    @Override
    public void deselectAllInCurrentLocation() {
        if (canGoUp()) {
            mFolder.forEachFile(mSelection::deselect);
        }
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilter = filter;
        if (mFolder != null) {
            mFolder.setFilterMimeType(filter);
        }
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
        mSources.setContentPadding(left, top, right, bottom);
        if (mFolder != null) {
            mFolder.setContentPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mLoadingDrawable = drawable;
    }

    @Override
    public void setLoadingAlpha(float alpha) {
        mLoadingAlpha = alpha;
    }

    @Override
    public void registerOnChangeIdListener(OnChangeIdListener listener) {
        mOnChangeId.add(listener);
    }

    @Override
    public void registerOnChangeLocNameListener(OnChangeLocNameListener listener) {
        mOnChangeLocName.add(listener);
    }

    @Override
    public void registerOnDoubleClickListener(OnDoubleClickListener listener) {
        mOnDoubleClick.add(listener);
    }

    @Override
    public void registerOnHasFilesChangedListener(OnHasFilesChangedListener listener) {
        mOnHasFiles.add(listener);
    }

    @Override
    public void registerOnLongPressListener(OnLongPressListener listener) {
        mOnLongPress.add(listener);
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mShown == null ? null : mShown.getScrollListForDnD();
    }

    @Override
    public void destroy() {
        mSources.destroy();
        if (mFolder != null) {
            mFolder.destroy();
        }
        mSelection.destroy();
    }
}
