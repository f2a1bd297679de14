package de.brilaro.android.datasourceviewgetter;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Makes the views of the entries of a data source: images (thumbnails), videos, directories,
 * other files and a loading page. Listeners are told about every view made or reused.
 */
public interface IDataSourceViewGetter<R extends View, D extends View, L extends View, I extends ViewImage2, V extends ViewVideo, XI, XV> {

    enum ViewType {
        Image,
        Video,
        Folder,
        Regular
    }

    interface OnViewCreatedListener<R extends View, D extends View, L extends View, I extends View, V extends View> {
        void onCreatedViewLoadingPage(L view, boolean isOdd);

        void onCreatedViewDirectory(D view, int itemNum, DTO dto, boolean isOdd);

        void onCreatedViewRegular(R view, int itemNum, DTO dto, boolean isOdd);

        void onCreatedViewImage(I view, int itemNum, Optional<DTO> dto, boolean isOdd);

        void onCreatedViewVideo(V view, int itemNum, DTO dto, boolean isOdd);

        void onReusingViewImage(I view, int itemNum, Optional<DTO> dto, boolean isOdd);
    }

    /** Makes the empty views of each kind (null: the standard view). */
    interface ViewCreator {
        View createViewRegular(android.content.Context context);

        View createViewImage(android.content.Context context);

        View createViewVideo(android.content.Context context, ListeningExecutorService service);

        View createViewDirectory(android.content.Context context, ListeningExecutorService service);

        View createViewLoadingPage(android.content.Context context);
    }

    I getViewImage(int position, DTOContainer entry, View convertView, ViewGroup parent, boolean isOdd, XI extra);

    V getViewVideo(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd, ListeningExecutorService executor, XV extra);

    D getViewDirectory(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd);

    R getViewRegular(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd);

    L getViewLoadingPage(View convertView, ViewGroup parent, boolean isOdd);

    /** The filter directory views use to choose their preview images. */
    void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter);

    void registerListener(OnViewCreatedListener<R, D, L, I, V> listener);

    void clearListener();
}
