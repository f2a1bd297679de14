package de.brilaro.android.filelistview;

import android.view.View;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import std.Destroyable;

/**
 * Shows the files of a FileList in a view of the type VT.
 */
public interface IViewFileList<VT> extends Destroyable {

    /** One file at a time, sliding horizontally. */
    interface ViewTypeSlideListHorz {

        interface Listener {
            /** The file shown changed. */
            void onViewChanged(Integer viewHolder, int position);

            void onViewClicked(View view, int position);
        }

        void selectPreviousChild(boolean animate);

        void selectNextChild(boolean animate);

        void selectSpecificChild(int position, boolean animate);

        boolean hasPreviousChild();

        boolean hasNextChild();

        int getSelectedPosition();

        void registerListener(Listener listener);
    }

    /** The files in a vertical grid. */
    interface ViewTypeGridVert {
    }

    View getView();

    VT getViewType();

    void registerListener(IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo> listener);
}
