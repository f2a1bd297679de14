package de.brilaro.android.fileselection;

import java.util.List;
import java.util.Set;

import de.brilaro.android.filepicker.DTOContainer;
import std.None;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

/**
 * The files the user has picked, by their ids.
 */
public interface IFileSelection {

    enum SelectionType {
        Single,
        Mutliple
    }

    interface FileSelectionListener {
        void onPredictionChanged(IFileSelection selection);

        void onFilesSelected(IFileSelection selection, List<DTOContainer> files);

        void onFilesDeselected(IFileSelection selection, List<DTOContainer> files);

        void onAllFilesDeselected(IFileSelection selection, List<Id> lastSelected);
    }

    void setSelectionType(SelectionType type);

    SelectionType getSelectionType();

    /** Adds the file to the selection; done once its entry is read. */
    Task<None> select(Id id);

    void deselect(Id id);

    void deselectAll();

    boolean has(Id id);

    boolean isEmpty();

    Set<Id> getSelectedFiles();

    void registerListener(FileSelectionListener listener);

    void destroy();
}
