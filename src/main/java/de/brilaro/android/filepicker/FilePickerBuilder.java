package de.brilaro.android.filepicker;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.fileselection.ImplFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;

/**
 * Sets up a file picker over the sources of the SourceManager. Without other settings the sources
 * show as a centered grid and the files as a vertical grid; a click on a file selects it (the editor's photo bar,
 * which sets no mode, keeps its long press and double click for the zoom).
 */
public class FilePickerBuilder {

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mPermissions;
    private IFilePicker.SelectionStartMode mStartMode = IFilePicker.SelectionStartMode.SINGLE_CLICK;
    private FilePickerSettings.ViewTypeRoot mViewTypeRoot = new FilePickerSettings.VTR_CenteredGrid.Builder().create();
    private FilePickerSettings.ViewTypeFiles mViewTypeFiles = new FilePickerSettings.VTF_ExperienceVert.Builder().create();
    private final List<IBitmapInfoProvider> mInfoProviders = new ArrayList<>();

    public FilePickerBuilder(ContextProvider contextProvider, ServicePermissions<?> permissions) {
        mContextProvider = contextProvider;
        mPermissions = permissions;
    }

    public FilePickerBuilder setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
        mStartMode = mode;
        return this;
    }

    public FilePickerBuilder setViewTypeRoot(FilePickerSettings.ViewTypeRoot viewTypeRoot) {
        mViewTypeRoot = viewTypeRoot;
        return this;
    }

    public FilePickerBuilder setViewTypeFiles(FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        mViewTypeFiles = viewTypeFiles;
        return this;
    }

    public FilePickerBuilder addBitmapInfoProvider(IBitmapInfoProvider provider) {
        mInfoProviders.add(provider);
        return this;
    }

    public IFilePicker build() {
        IFileSelection selection = new ImplFileSelection(SM.getDSP());
        return new ImplFilePickerBasic(mContextProvider, mPermissions, selection, mViewTypeRoot, mViewTypeFiles, mStartMode, mInfoProviders);
    }
}
