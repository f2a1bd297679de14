package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import std.Optional;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Makes the views of entries of the data sources of a pool: images load their thumbnail off the
 * main thread, videos their first frame, directories show preview images of their content.
 */
public class ImplDataSourceViewGetter<I extends ViewImage2>
        implements IDataSourceViewGetter<View, ViewDirectory, View, I, ViewVideo, Object, Object> {

    /** Long side of the thumbnails in pixels. */
    private static final int THUMBNAIL_SIZE = 256;

    private final Context        mContext;
    private final DataSourcePool mPool;
    private final List<OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo>> mListeners = new CopyOnWriteArrayList<>();
    private DTMimeType.MimeType.Filter mDirectoryFilter;
    private ViewCreator mViewCreator;

    public ImplDataSourceViewGetter(Context context, DataSourcePool pool) {
        mContext = context;
        mPool = pool;
    }

    /** Views of the creator replace the standard image views (when they are ViewImage2). */
    public void setViewCreator(ViewCreator creator) {
        mViewCreator = creator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public I getViewImage(int position, DTOContainer entry, View convertView, ViewGroup parent, boolean isOdd, Object extra) {
        Optional<DTO> dto = entry.getDTO().isOk() ? Optional.some(entry.getDTO().get()) : Optional.none();
        if (convertView instanceof ViewImage2 && !(convertView instanceof ViewVideo)) {
            I view = (I) convertView;
            view.load(mPool, entry.getId(), THUMBNAIL_SIZE);
            for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
                l.onReusingViewImage(view, position, dto, isOdd);
            }
            return view;
        }
        View created = mViewCreator != null ? mViewCreator.createViewImage(mContext) : null;
        I view = (I) (created instanceof ViewImage2 ? created : new ViewImage2(mContext));
        if (!(created instanceof ViewImage2)) {
            view.setScaleTypeFitOutside();
        }
        view.load(mPool, entry.getId(), THUMBNAIL_SIZE);
        for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
            l.onCreatedViewImage(view, position, dto, isOdd);
        }
        return view;
    }

    @Override
    public ViewVideo getViewVideo(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd,
                                  ListeningExecutorService executor, Object extra) {
        ViewVideo view = convertView instanceof ViewVideo ? (ViewVideo) convertView : new ViewVideo(mContext);
        view.setScaleTypeFitOutside();
        Id id = entry.get(DTId.class).get();
        if (executor != null) {
            view.loadFrame(mPool, id, executor);
        }
        for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
            l.onCreatedViewVideo(view, position, entry, isOdd);
        }
        return view;
    }

    /** The entry's display name, else the last segment of its id (e.g. an SMB share, which has no display name). */
    private static String displayName(DTO entry) {
        return entry.get(DTDisplayName.class, entry.get(DTId.class).get().getLastSegment());
    }

    @Override
    public ViewDirectory getViewDirectory(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd) {
        ViewDirectory view = new ViewDirectory(mContext, mPool, mDirectoryFilter, null, this);
        view.setText(displayName(entry));
        view.setImagesByFolder(mPool, entry.get(DTId.class).get());
        for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
            l.onCreatedViewDirectory(view, position, entry, isOdd);
        }
        return view;
    }

    @Override
    public View getViewRegular(int position, DTO entry, View convertView, ViewGroup parent, boolean isOdd) {
        TextView view = new TextView(mContext);
        view.setText(displayName(entry));
        for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
            l.onCreatedViewRegular(view, position, entry, isOdd);
        }
        return view;
    }

    @Override
    public View getViewLoadingPage(View convertView, ViewGroup parent, boolean isOdd) {
        ProgressBar view = new ProgressBar(mContext);
        view.setIndeterminate(true);
        for (OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> l : mListeners) {
            l.onCreatedViewLoadingPage(view, isOdd);
        }
        return view;
    }

    @Override
    public void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter) {
        mDirectoryFilter = filter;
    }

    @Override
    public void registerListener(OnViewCreatedListener<View, ViewDirectory, View, I, ViewVideo> listener) {
        mListeners.add(listener);
    }

    @Override
    public void clearListener() {
        mListeners.clear();
    }
}
