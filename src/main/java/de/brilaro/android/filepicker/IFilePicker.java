package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Lets the user browse the photo sources and their folders and pick files.
 */
public interface IFilePicker {

    /** How a click on a file starts a selection. */
    enum SelectionStartMode {
        NONE,
        SINGLE_CLICK,
        LONG_PRESS
    }

    /** Where the picker is: a source, a folder of it and the first file shown. */
    final class LocationSettings {
        private final String            mSourceId;
        private final Optional<Id>      mDirectory;
        private final Optional<Id>      mFirstVisibleFile;
        private final Optional<Boolean> mForceReload;

        public LocationSettings(String sourceId, Optional<Id> directory, Optional<Id> firstVisibleFile, Optional<Boolean> forceReload) {
            mSourceId = sourceId;
            mDirectory = directory;
            mFirstVisibleFile = firstVisibleFile;
            mForceReload = forceReload;
        }

        public String getSourceId() {
            return mSourceId;
        }

        public Optional<Id> getDirectory() {
            return mDirectory;
        }

        public Optional<Id> getFirstVisibleFile() {
            return mFirstVisibleFile;
        }

        public Optional<Boolean> getForceReload() {
            return mForceReload;
        }
    }

    /** The folder shown changed (none: the sources are shown). */
    interface OnChangeIdListener {
        void onHasChangedId(ISourceManager.ISource source, Optional<Id> folder);
    }

    /** The name of the place shown changed (none: the sources are shown). */
    interface OnChangeLocNameListener {
        void onHasChangedLocName(Optional<String> name);
    }

    interface OnClickListener {
        void onHasClickedFile(ISourceManager.ISource source, DTO dto, View view);
    }

    interface OnDoubleClickListener {
        void onDoubleClick(ISourceManager.ISource source, DTO dto, View view);
    }

    interface OnLongPressListener {
        void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view);

        /** The finger was lifted after a long press. */
        void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view);
    }

    /** Whether the folder shown has files. */
    interface OnHasFilesChangedListener {
        void onHasFilesChanged(boolean hasFiles);
    }

    View getView();

    /** Shows the location (its source's folder), or the sources without one. */
    Task<View> load(LocationSettings location);

    IFileSelection getSelection();

    Optional<Id> getCurrentLocation();

    Optional<LocationSettings> getLocationSettings();

    boolean canGoUp();

    Task<None> goUp();

    void selectAllInCurrentLocation();

    void deselectAllInCurrentLocation();

    void setFilterMimeType(DTMimeType.MimeType.Filter filter);

    void setContentPadding(int left, int top, int right, int bottom);

    void setLoadingDrawable(Drawable drawable);

    void setLoadingAlpha(float alpha);

    void registerOnChangeIdListener(OnChangeIdListener listener);

    void registerOnChangeLocNameListener(OnChangeLocNameListener listener);

    void registerOnDoubleClickListener(OnDoubleClickListener listener);

    void registerOnHasFilesChangedListener(OnHasFilesChangedListener listener);

    void registerOnLongPressListener(OnLongPressListener listener);

    /** The list shown, for dragging files out of it. */
    de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList getScrollListForDnD();

    void destroy();
}
