package de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.modules.SwipeDismissListViewTouchListener;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.view.ViewPrintPhotoRow;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.history.History;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * The rows of the print list, one per photo of the prints project. The model is the caller's list
 * of photo ids and is changed in place by {@link #remove(int)}.
 */
public class AdapterPrintPhotos extends BaseAdapter {

    /**
     * Told when a photo of the project is replaced by another one.
     */
    public interface IUpdateIdListener {
        void onUpdateId(Id oldId, Id newId);
    }

    private final UIController mController;
    private final CWProjectAbstractPrints mProject;
    private final List<PrintType> mPrintTypes;
    private final List<ViewPrintPhotoRow> mRows = new ArrayList<>();
    private List<Id> mModel = new ArrayList<>();

    public AdapterPrintPhotos(UIController controller, CWProjectAbstractPrints project, List<PrintType> printTypes,
                              SwipeDismissListViewTouchListener swipeListener) {
        mController = controller;
        mProject = project;
        mPrintTypes = printTypes;
    }

    public void setModel(List<Id> photoIds) {
        mModel = photoIds;
        notifyDataSetChanged();
    }

    /**
     * Removes every print of the photo at the position from the project and records the result as
     * a version of the project's history, so that undo brings the photo back.
     */
    public void remove(int position) {
        Id photo = mModel.get(position);
        History history = mProject.getHistoryProvider(mProject);
        if (history.getCurrent() == null) {
            // undo needs the version before the removal to go back to
            history.pushVersion(mProject.getModel().get(), "");
        }
        mProject.getEditor().removePrints(photo);
        mModel.remove(position);
        history.pushVersion(mProject.getModel().get(), mController.getResources().getString(R.string.ph_removed_photo));
    }

    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public Id getItem(int position) {
        return position >= 0 && position < mModel.size() ? mModel.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewPrintPhotoRow row;
        if (convertView instanceof ViewPrintPhotoRow) {
            row = (ViewPrintPhotoRow) convertView;
        } else {
            row = new ViewPrintPhotoRow(mController.getContext());
            mRows.add(row);
        }
        row.resetClickedStatus();
        Id photo = mModel.get(position);
        row.setContent(DataSourcePool.merge(mProject.getDSPool(), SM.getDSP()), photo, describePrints(photo));
        return row;
    }

    /**
     * One line per print of the photo, e.g. "2× 10 × 15 cm".
     */
    private String describePrints(Id photo) {
        List<Print> prints = mProject.getEditor().groupById().get(photo);
        StringBuilder sb = new StringBuilder();
        for (Print p : prints == null ? Collections.<Print>emptyList() : prints) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(p.quantity().get()).append("\u00D7 ").append(formatName(p.articleId().get()));
        }
        return sb.toString();
    }

    private String formatName(String articleId) {
        for (PrintType type : mPrintTypes) {
            if (articleId.equals(type.getId())) {
                return type.getName();
            }
        }
        return articleId;
    }

    public void destroy() {
        for (ViewPrintPhotoRow row : mRows) {
            row.destroy();
        }
        mRows.clear();
    }
}
