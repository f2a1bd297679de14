package de.brilaro.android.filepicker;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;

/**
 * How a file picker looks: the root view listing the sources and the view listing the files of a
 * folder.
 */
public final class FilePickerSettings {

    private FilePickerSettings() {
    }

    public enum Sorting {
        LastModifiedAscedning,
        LastModifiedDescending
    }

    /** The kinds of root views. */
    public enum RootType {
        CenteredGrid,
        ScrollListHorz,
        FlattenOut
    }

    /** The root view: the sources. */
    public abstract static class ViewTypeRoot {
        private final RootType mType;

        ViewTypeRoot(RootType type) {
            mType = type;
        }

        public RootType getType() {
            return mType;
        }
    }

    /** The sources as a grid in the middle of the picker. */
    public static final class VTR_CenteredGrid extends ViewTypeRoot {
        VTR_CenteredGrid() {
            super(RootType.CenteredGrid);
        }

        public static final class Builder {
            public VTR_CenteredGrid create() {
                return new VTR_CenteredGrid();
            }
        }
    }

    /** The sources as a horizontal row. */
    public static final class VTR_ScrollListHorz extends ViewTypeRoot {
        VTR_ScrollListHorz() {
            super(RootType.ScrollListHorz);
        }

        public static final class Builder {
            public VTR_ScrollListHorz create() {
                return new VTR_ScrollListHorz();
            }
        }
    }

    /**
     * The folders of all sources one below the other, each with a row of its files.
     */
    public static final class VTR_FlattenOut extends ViewTypeRoot {

        /** Told about the image views made for the rows. */
        public interface OnViewCreatedListener<IV> {
            void onCreatedViewImage(IV view, int itemNum, std.Optional<std.datasource.DTO> dto, boolean isOdd);

            void onReusingViewImage(IV view, int itemNum, std.Optional<std.datasource.DTO> dto, boolean isOdd);
        }

        OnViewCreatedListener<?> mListenerViewCreated;
        android.view.View        mHeaderView;
        Integer                  mLoadingViewsColor;
        private boolean          mReloadAdapter;

        VTR_FlattenOut() {
            super(RootType.FlattenOut);
        }

        /** Whether every load builds the list anew. */
        boolean getReloadAdapter() {
            return mReloadAdapter;
        }

        public static final class Builder {
            private final VTR_FlattenOut mVtr = new VTR_FlattenOut();

            public Builder setOnViewCreatedListener(OnViewCreatedListener<?> listener) {
                mVtr.mListenerViewCreated = listener;
                return this;
            }

            public Builder setHeaderView(android.view.View header) {
                mVtr.mHeaderView = header;
                return this;
            }

            public Builder setLoadingViewsColor(Integer color) {
                mVtr.mLoadingViewsColor = color;
                return this;
            }

            public Builder setReloadAdapter(boolean reload) {
                mVtr.mReloadAdapter = reload;
                return this;
            }

            public VTR_FlattenOut create() {
                return mVtr;
            }
        }
    }

    /** The view of the files of a folder. */
    public abstract static class ViewTypeFiles {
        IDataSourceViewGetter.OnViewCreatedListener mViewGetterListener;
    }

    /** A scrolling list of files, sorted, starting at one end. */
    public abstract static class VTF_Scroll extends ViewTypeFiles {
        public enum ScrollStartMode {
            Beginning,
            End
        }

        Sorting         mSorting = Sorting.LastModifiedDescending;
        ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
        final boolean   mHorizontal;

        VTF_Scroll(boolean horizontal) {
            mHorizontal = horizontal;
        }

        abstract static class AbsBuilder<B extends AbsBuilder<B, T>, T extends VTF_Scroll> {
            Sorting         mSorting = Sorting.LastModifiedDescending;
            ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
            IDataSourceViewGetter.OnViewCreatedListener mListener;

            @SuppressWarnings("unchecked")
            public B setSorting(Sorting sorting) {
                mSorting = sorting;
                return (B) this;
            }

            @SuppressWarnings("unchecked")
            public B setScrollStartMode(ScrollStartMode mode) {
                mScrollStartMode = mode;
                return (B) this;
            }

            @SuppressWarnings("unchecked")
            public B setViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
                mListener = listener;
                return (B) this;
            }

            abstract T make();

            public T create() {
                T t = make();
                t.mSorting = mSorting;
                t.mScrollStartMode = mScrollStartMode;
                t.mViewGetterListener = mListener;
                return t;
            }
        }
    }

    /** The files as a horizontal row. */
    public static final class VTF_ScrollListHorz extends VTF_Scroll {
        VTF_ScrollListHorz() {
            super(true);
        }

        public static final class Builder extends AbsBuilder<Builder, VTF_ScrollListHorz> {
            @Override
            VTF_ScrollListHorz make() {
                return new VTF_ScrollListHorz();
            }
        }
    }

    /** The files as a vertical grid filling the picker. */
    public static final class VTF_ExperienceVert extends VTF_Scroll {
        VTF_ExperienceVert() {
            super(false);
        }

        public static final class Builder extends AbsBuilder<Builder, VTF_ExperienceVert> {
            @Override
            VTF_ExperienceVert make() {
                return new VTF_ExperienceVert();
            }
        }
    }
}
