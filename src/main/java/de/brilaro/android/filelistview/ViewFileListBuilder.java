package de.brilaro.android.filelistview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.views.IBitmapInfoProvider;

/**
 * Sets up the view of a FileList: a horizontal slider or a vertical grid, with layout
 * properties, an optional header and footer and view creators.
 */
public class ViewFileListBuilder<VT> {

    /** Colors, paddings and the grid's item count and aspect ratio. */
    public static class FileListLayoutProperties {
        Integer mBackgroundColor;
        int     mBackgroundResource;
        int[]   mPaddingLayout = {0, 0, 0, 0};
        int     mPaddingBetweenChildren;
        int     mItemCount = 3;
        float   mAspectRatio = 1f;

        public void setBackgroundColor(int color) {
            mBackgroundColor = color;
        }

        public void setBackgroundResource(int res) {
            mBackgroundResource = res;
        }

        public void setPaddingLayout(int padding) {
            mPaddingLayout = new int[]{padding, padding, padding, padding};
        }

        public void setPaddingLayoutHorizontal(int padding) {
            mPaddingLayout = new int[]{padding, mPaddingLayout[1], padding, mPaddingLayout[3]};
        }

        public void setPaddingBetweenChildren(int padding) {
            mPaddingBetweenChildren = padding;
        }

        /** Items per row of the grid and their width-to-height ratio. */
        public void setDesiredItemCountAndAspectRatio(int count, float aspectRatio) {
            mItemCount = count;
            mAspectRatio = aspectRatio;
        }
    }

    private final Context  mContext;
    private final FileList mFileList;
    private boolean mSlider;
    private FileListLayoutProperties mProperties = new FileListLayoutProperties();
    private final List<IBitmapInfoProvider> mInfoProviders = new ArrayList<>();
    private IDataSourceViewGetter.ViewCreator mViewCreator;
    private View mHeader;
    private View mFooter;

    public ViewFileListBuilder(Context context, FileList fileList) {
        mContext = context;
        mFileList = fileList;
    }

    public ViewFileListBuilder<VT> setViewTypeSlideListHorz() {
        mSlider = true;
        return this;
    }

    public ViewFileListBuilder<VT> setViewTypeGridVert() {
        mSlider = false;
        return this;
    }

    public ViewFileListBuilder<VT> setFileListLayoutProperties(FileListLayoutProperties properties) {
        mProperties = properties;
        return this;
    }

    public ViewFileListBuilder<VT> addBitmapInfoProvider(IBitmapInfoProvider provider) {
        mInfoProviders.add(provider);
        return this;
    }

    public ViewFileListBuilder<VT> setViewCreator(IDataSourceViewGetter.ViewCreator creator) {
        mViewCreator = creator;
        return this;
    }

    public ViewFileListBuilder<VT> setHeader(View header) {
        mHeader = header;
        return this;
    }

    public ViewFileListBuilder<VT> setFooter(View footer) {
        mFooter = footer;
        return this;
    }

    @SuppressWarnings("unchecked")
    public IViewFileList<VT> build() {
        return (IViewFileList<VT>) new ImplViewFileList(mContext, mFileList, mSlider, mProperties, mInfoProviders, mViewCreator, mHeader, mFooter);
    }
}
