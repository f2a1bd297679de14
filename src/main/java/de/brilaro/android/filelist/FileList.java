package de.brilaro.android.filelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.SM;
import std.Destroyable;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * A list of files by id with their entries, read from the data sources of the SourceManager.
 * Listeners hear when the list changed.
 */
public class FileList implements Destroyable {

    private volatile List<DTOContainer> mFiles = new ArrayList<>();
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mDestroyed;

    /** Reads the entries of the ids (in this order); done once all are read. */
    public Task<None> setFiles(List<Id> ids) {
        List<Id> copy = new ArrayList<>(ids);
        return Task.create(Exec.inBackground(), () -> {
            List<DTOContainer> files = new ArrayList<>();
            for (Id id : copy) {
                Result<DTO, DSErr> dto = DS.get(SM.getDSP(), id);
                files.add(dto.isOk() ? DTOContainer.CreateOk(dto.get()) : DTOContainer.CreateErr(id, dto.getErr()));
            }
            if (!mDestroyed) {
                mFiles = files;
                for (Runnable l : mListeners) {
                    l.run();
                }
            }
            return Result.none();
        });
    }

    public int getCount() {
        return mFiles.size();
    }

    public DTOContainer getDTO(int position) {
        return mFiles.get(position);
    }

    /** The files as read last: a later setFiles replaces the list, it does not change this one. */
    public List<DTOContainer> getFiles() {
        return Collections.unmodifiableList(mFiles);
    }

    /** Told (on any thread) after the files changed. */
    public void registerListener(Runnable listener) {
        mListeners.add(listener);
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mListeners.clear();
    }
}
