package de.brilaro.android.filepicker;

import android.view.View;

import java.util.List;

import de.brilaro.android.core.ui.mvw.MVModview;
import de.brilaro.android.core.ui.mvw.modstate.MCSH;
import de.brilaro.android.fileselection.IFileSelection;
import std.Destroyable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Marks the children of a list whose entries are in the file selection as selected, and updates
 * them when the selection changes.
 */
class MCSHFileSelection implements MCSH, Destroyable {

    private final MVModview      mModview;
    private final IAdapterId     mAdapter;
    private final IFileSelection mSelection;
    private volatile boolean     mDestroyed;

    MCSHFileSelection(MVModview modview, IAdapterId adapter, IFileSelection selection) {
        mModview = modview;
        mAdapter = adapter;
        mSelection = selection;
        selection.registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onPredictionChanged(IFileSelection s) {
            }

            @Override
            public void onFilesSelected(IFileSelection s, List<DTOContainer> files) {
                update();
            }

            @Override
            public void onFilesDeselected(IFileSelection s, List<DTOContainer> files) {
                update();
            }

            @Override
            public void onAllFilesDeselected(IFileSelection s, List<Id> lastSelected) {
                update();
            }
        });
    }

    private void update() {
        if (!mDestroyed) {
            mModview.rebind();
        }
    }

    @Override
    public void onChildBound(View child, int position) {
        if (mDestroyed) {
            return;
        }
        Result<Id, DSErr> id = mAdapter.getId(position);
        child.setSelected(id.isOk() && mSelection.has(id.get()));
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
