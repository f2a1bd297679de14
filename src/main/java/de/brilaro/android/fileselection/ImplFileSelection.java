package de.brilaro.android.fileselection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.filepicker.DTOContainer;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * The selection of a file picker; selecting reads the entry from the pool. Selecting and deselecting
 * all tell the listeners on the main thread.
 */
public class ImplFileSelection implements IFileSelection {

    private final DataSourcePool mPool;
    private final Set<Id> mSelected = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<FileSelectionListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile SelectionType mType = SelectionType.Single;

    public ImplFileSelection(DataSourcePool pool) {
        mPool = pool;
    }

    @Override
    public void setSelectionType(SelectionType type) {
        mType = type;
    }

    @Override
    public SelectionType getSelectionType() {
        return mType;
    }

    @Override
    public Task<None> select(Id id) {
        if (!mSelected.add(id)) {
            return Task.create(Result.none());
        }
        return Task.create(Exec.inBackground(), () -> {
            Result<DTO, DSErr> dto = DS.get(mPool, id);
            return Result.ok(dto.isOk() ? DTOContainer.CreateOk(dto.get()) : DTOContainer.CreateErr(id, dto.getErr()));
        }).whenDone(Exec.inMain(), r -> {
            if (r.hasErr()) {
                return Result.err(r.getErr());
            }
            List<DTOContainer> files = new ArrayList<>();
            files.add(r.get());
            for (FileSelectionListener l : mListeners) {
                l.onFilesSelected(this, files);
            }
            return Result.none();
        });
    }

    @Override
    public void deselect(Id id) {
        if (mSelected.remove(id)) {
            List<DTOContainer> files = new ArrayList<>();
            files.add(DTOContainer.CreateErr(id, new DSErr(DSErr.DSErrType.ResourceNotFound, "deselected")));
            for (FileSelectionListener l : mListeners) {
                l.onFilesDeselected(this, files);
            }
        }
    }

    @Override
    public void deselectAll() {
        List<Id> last = new ArrayList<>(mSelected);
        mSelected.clear();
        main.run(() -> {
            for (FileSelectionListener l : mListeners) {
                l.onAllFilesDeselected(this, last);
            }
        });
    }

    @Override
    public boolean has(Id id) {
        return mSelected.contains(id);
    }

    @Override
    public boolean isEmpty() {
        return mSelected.isEmpty();
    }

    @Override
    public Set<Id> getSelectedFiles() {
        return new LinkedHashSet<>(mSelected);
    }

    @Override
    public void registerListener(FileSelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void destroy() {
        mListeners.clear();
    }
}
