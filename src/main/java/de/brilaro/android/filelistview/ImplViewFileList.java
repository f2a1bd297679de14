package de.brilaro.android.filelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;

/**
 * The view of a FileList: every file as a thumbnail, either one at a time in a horizontal slider
 * (each file as wide as the view) or in a grid of rows of a fixed item count.
 */
class ImplViewFileList implements IViewFileList<Object>, IViewFileList.ViewTypeSlideListHorz, IViewFileList.ViewTypeGridVert {

    private final Context mContext;
    private final FileList mFileList;
    private final boolean mSlider;
    private final ViewFileListBuilder.FileListLayoutProperties mProps;
    private final List<IBitmapInfoProvider> mInfoProviders;
    private final ImplDataSourceViewGetter<ViewImage2> mViewGetter;
    private final LinearLayout mRoot;
    private final ViewGroup mScroll;
    private final LinearLayout mItems;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mSelected;
    /** The position last reported to the listeners, null before the first. */
    private Integer mReported;

    ImplViewFileList(Context context, FileList fileList, boolean slider, ViewFileListBuilder.FileListLayoutProperties props,
                     List<IBitmapInfoProvider> infoProviders, IDataSourceViewGetter.ViewCreator creator, View header, View footer) {
        mContext = context;
        mFileList = fileList;
        mSlider = slider;
        mProps = props;
        mInfoProviders = infoProviders;
        mViewGetter = new ImplDataSourceViewGetter<>(context, SM.getDSP());
        if (creator != null) {
            mViewGetter.setViewCreator(creator);
        }
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        if (props.mBackgroundColor != null) {
            mRoot.setBackgroundColor(props.mBackgroundColor);
        }
        if (props.mBackgroundResource != 0) {
            mRoot.setBackgroundResource(props.mBackgroundResource);
        }
        if (header != null) {
            mRoot.addView(header);
        }
        mItems = new LinearLayout(context);
        mItems.setOrientation(slider ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mItems.setPadding(props.mPaddingLayout[0], props.mPaddingLayout[1], props.mPaddingLayout[2], props.mPaddingLayout[3]);
        mScroll = slider ? new HorizontalScrollView(context) : new ScrollView(context);
        mScroll.addView(mItems);
        mRoot.addView(mScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (footer != null) {
            mRoot.addView(footer);
        }
        mScroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol) {
                main.run(this::rebuild);
            }
        });
        fileList.registerListener(() -> main.run(this::rebuild));
        rebuild();
    }

    private View fileView(int position, DTOContainer c) {
        ViewImage2 v = mViewGetter.getViewImage(position, c, null, mItems, position % 2 == 1, null);
        for (IBitmapInfoProvider p : mInfoProviders) {
            v.addBitmapInfoProvider(p);
        }
        // a click the view's creators gave the view (a view-created listener) stays
        if (!v.hasOnClickListeners()) {
            v.setOnClickListener(view -> {
                for (Listener l : mListeners) {
                    l.onViewClicked(view, position);
                }
            });
        }
        return v;
    }

    private void rebuild() {
        mItems.removeAllViews();
        // one read of the list: the background may replace it while the views are made
        List<DTOContainer> files = mFileList.getFiles();
        int n = files.size();
        int gap = mProps.mPaddingBetweenChildren;
        if (mSlider) {
            int w = Math.max(1, mScroll.getWidth() - mItems.getPaddingLeft() - mItems.getPaddingRight());
            for (int i = 0; i < n; i++) {
                mItems.addView(fileView(i, files.get(i)), new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            selectSpecificChild(Math.min(mSelected, Math.max(0, n - 1)), false);
            return;
        }
        int perRow = Math.max(1, mProps.mItemCount);
        int width = mScroll.getWidth() > 0 ? mScroll.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
        int cell = Math.max(1, (width - mItems.getPaddingLeft() - mItems.getPaddingRight() - gap * (perRow - 1)) / perRow);
        int height = Math.round(cell / (mProps.mAspectRatio > 0 ? mProps.mAspectRatio : 1f));
        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(mContext);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = i == 0 ? 0 : gap;
                mItems.addView(row, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, height);
            lp.leftMargin = i % perRow == 0 ? 0 : gap;
            row.addView(fileView(i, files.get(i)), lp);
        }
    }

    @Override
    public View getView() {
        return mRoot;
    }

    @Override
    public Object getViewType() {
        return this;
    }

    @Override
    public void registerListener(IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo> listener) {
        mViewGetter.registerListener((IDataSourceViewGetter.OnViewCreatedListener) listener);
        // the views made before (the list builds its views at once) are made again, so the listener hears of them
        main.run(this::rebuild);
    }

    @Override
    public void destroy() {
        mViewGetter.clearListener();
        mItems.removeAllViews();
    }

    @Override
    public void selectPreviousChild(boolean animate) {
        if (hasPreviousChild()) {
            selectSpecificChild(mSelected - 1, animate);
        }
    }

    @Override
    public void selectNextChild(boolean animate) {
        if (hasNextChild()) {
            selectSpecificChild(mSelected + 1, animate);
        }
    }

    @Override
    public void selectSpecificChild(int position, boolean animate) {
        if (position < 0) {
            return;
        }
        mSelected = position;
        if (position >= mFileList.getCount()) {
            return; // the files still load: the rebuild after them selects it
        }
        if (mSlider && position < mItems.getChildCount()) {
            int x = mItems.getChildAt(position).getLeft();
            HorizontalScrollView h = (HorizontalScrollView) mScroll;
            if (mItems.isLayoutRequested()) {
                // the children are not laid out yet: scroll once they are
                h.post(() -> {
                    if (mSelected == position && position < mItems.getChildCount()) {
                        h.scrollTo(mItems.getChildAt(position).getLeft(), 0);
                    }
                });
            } else if (animate) {
                h.smoothScrollTo(x, 0);
            } else {
                h.scrollTo(x, 0);
            }
        }
        if (mReported != null && mReported == position) {
            return; // a rebuild that keeps the selection
        }
        Integer previous = mReported;
        mReported = position;
        for (Listener l : mListeners) {
            l.onViewChanged(previous, position);
        }
    }

    @Override
    public boolean hasPreviousChild() {
        return mSelected > 0;
    }

    @Override
    public boolean hasNextChild() {
        return mSelected < mFileList.getCount() - 1;
    }

    @Override
    public int getSelectedPosition() {
        return mSelected;
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
        // a listener that comes after the selection was reported hears of it, unless it changes before
        Integer reported = mReported;
        if (reported != null) {
            main.runDelayed(() -> {
                if (reported.equals(mReported)) {
                    listener.onViewChanged(null, reported);
                }
            }, 0);
        }
    }
}
