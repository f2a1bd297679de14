/*
 * Builds the photo book steps of the price list: a list of book types the article provider offers,
 * then papers for the chosen type, then covers for the chosen type and paper, with each row
 * showing a title and a price. Every click handler stores the choice in a PhotobookSpecificState
 * kept on the shared PriceListState, points the price list at an article category or article
 * number, and fires the caller's listener with a null view. The paper view needs the book type,
 * and the cover view needs both the book type and the paper, so the lists must be clicked in that
 * order. No price list view is built here.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewCoverResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IViewCreator for PhotoBooks
 */
public class ViewCreatorPhotobook implements IViewCreator {
    private UIController           mController;
    private ViewCreatorPricelist   mGenericCreator;
    /**
     * Wraps the passed string provider and supplies book type names, price strings and string
     * resources.
     */
    private StringProviderBook     mStringProvider;
    private ArticleProvider        mArticleProvider;

    public ViewCreatorPhotobook(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
        mController = controller;
        mArticleProvider = articleProvider;
        mGenericCreator = genericCreator;
        mStringProvider = new StringProviderBook(stringProvider);
    }

    @Override
    public View createFormatOrTypeView(PriceListState history, View.OnClickListener listener) {
        // Only book types whose category the provider has appear. This one list maps both click
        // and adapter positions back to a type, so the order must stay shared.
        final List<BookType> bookTypeList = new ArrayList<>();
        for (BookType bookType : BookType.values()) {
            if (mArticleProvider.hasCategory(bookType.getArticleCategory())) {
                bookTypeList.add(bookType);
            }
        }
        ListView list = new ListView(mController.getContext());
        list.setOnItemClickListener((parent, view, position, id) -> {
            BookType type = bookTypeList.get(position);
            // Saved so that the paper view, the cover view and the titles can read the chosen type
            // later.
            getPhotobookSpecificState(history).setBookType(type);
            history.setArticleCategoryToShowInPriceList(type.getArticleCategory());
            if (listener != null) {
                // The listener always receives a null view.
                listener.onClick(null);
            }
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return bookTypeList.size();
            }

            @Override
            public String getItem(int position) {
                return mStringProvider.getStringForBookType(bookTypeList.get(position));
            }

            @Override
            public long getItemId(int position) {
                return bookTypeList.get(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused, so each row is a new entry. Its price comes from the
                // type's fixed article id.
                ViewPriceListEntry view = mGenericCreator.createGenericListEntry();
                view.setTitle(getItem(position));
                view.setPrice(mStringProvider.getPriceString(bookTypeList.get(position).getArticleId(), true));
                return view;
            }
        });
        return mGenericCreator.createFooterViewForList(list);
    }

    @Override
    public View createCoverOrSizeView(PriceListState history, View.OnClickListener listener) {
        // The book type and the paper must already be set by the earlier lists. The type's
        // category is read here, and the paper is put into the info used to find covers.
        final PhotobookSpecificState specificHistory = getPhotobookSpecificState(history);
        final InfoAssistent info = new InfoAssistent(specificHistory.getBookType().getArticleCategory(), ArticleCategory.Photobook);
        info.setPaper(specificHistory.getPaper());
        final ViewCoverResourceProviderPhotobook viewCoverResourceProvider = new ViewCoverResourceProviderPhotobook();
        final List<AbsUISAssistent.AssistentItem> coverItems = viewCoverResourceProvider.getCovers(mController, mArticleProvider, info);

        ListView list = new ListView(mController.getContext());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The row id is parsed back into a cover.
            ArticleCover cover = ArticleCover.fromString(coverItems.get(position).getId());
            // The cover is set on info before findArticleId, because that lookup reads the
            // categories, paper and cover from info. Without this, it would see no cover, or the
            // one from an earlier click, since info is shared by all clicks on this list.
            info.setCover(cover);
            specificHistory.setCover(cover);
            history.setArticleNrToShowInPriceList(viewCoverResourceProvider.findArticleId(mArticleProvider, info));
            if (listener != null) {
                listener.onClick(null);
            }
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return coverItems.size();
            }

            @Override
            public String getItem(int position) {
                // The row title is the localized cover name, found through the cover resource
                // provider.
                return mController.getContext().getString(viewCoverResourceProvider.getStringForCover(ArticleCover.fromString(coverItems.get(position).getId())));
            }

            @Override
            public long getItemId(int position) {
                return coverItems.get(position).getId().hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewPriceListEntry view = mGenericCreator.createGenericListEntry();
                view.setTitle(getItem(position));
                // The price is the cover item's own money, formatted with formatMoneyOf at
                // asterisk level one.
                view.setPrice(Formatter.formatMoneyOf(mController.getContext(), coverItems.get(position).getMoney(), Asterisks.LEVEL_ONE, false));
                return view;
            }
        });
        return mGenericCreator.createFooterViewForList(list);
    }

    @Override
    public View createPaperView(PriceListState history, View.OnClickListener listener) {
        final PhotobookSpecificState specificHistory = getPhotobookSpecificState(history);
        final ViewPaperResourceProviderPhotobook viewPaperResourceProvider = new ViewPaperResourceProviderPhotobook();
        // Only the categories are set on this info. No paper or cover is set, unlike in the cover
        // view.
        final InfoAssistent info = new InfoAssistent(specificHistory.getBookType().getArticleCategory(), ArticleCategory.Photobook);

        Map<ArticlePaper, Integer> mapPapers = null;
        try {
            // If the lookup throws, the error is logged and an empty map is used. Clicks then find
            // no entry, and the article number stays unchanged.
            mapPapers = viewPaperResourceProvider.getMapPapers(mArticleProvider, info);
        } catch (EntityNotFoundException e) {
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            mapPapers = new HashMap<>();
        }
        final List<AbsUISAssistent.AssistentItem> paperItems = ViewPaper.getPapers(
                mapPapers,
                mController,
                mArticleProvider,
                info,
                viewPaperResourceProvider);

        ListView list = new ListView(mController.getContext());
        // mapPapers is assigned in more than one place and is not effectively final, so the lambda
        // captures this copy instead.
        final Map<ArticlePaper, Integer> finalMapPapers = mapPapers;
        list.setOnItemClickListener((parent, view, position, id) -> {
            AbsUISAssistent.AssistentItem paperItem = paperItems.get(position);
            // The paper is stored from the row's wdy id. Then every map key with the same wdy id
            // sets its value as the article number. The last match in the map's iteration order
            // wins, and with no match nothing is set.
            specificHistory.setPaper(ArticlePaper.fromWdyId(paperItem.getId()));
            for (Map.Entry<ArticlePaper, Integer> entry : finalMapPapers.entrySet()) {
                if (entry.getKey().getWdyId().equals(paperItem.getId())) {
                    history.setArticleNrToShowInPriceList(entry.getValue());
                }
            }
            if (listener != null) {
                listener.onClick(null);
            }
        });

        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paperItems.size();
            }

            @Override
            public String getItem(int position) {
                // The row title is the localized paper name, resolved by parsing the row id back
                // into a paper.
                return mController.getContext().getString(viewPaperResourceProvider.getStringForPaper(ArticlePaper.fromWdyId(paperItems.get(position).getId())));
            }

            @Override
            public long getItemId(int position) {
                return paperItems.get(position).getId().hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewPriceListEntry view = mGenericCreator.createGenericListEntry();
                view.setTitle(getItem(position));
                view.setPrice(Formatter.formatMoneyOf(mController.getContext(), paperItems.get(position).getMoney(), Asterisks.LEVEL_ONE, false));
                return view;
            }
        });
        return mGenericCreator.createFooterViewForList(list);
    }

    @Override
    public String getTitleForState(PriceListState history) {
        // Both resource providers are created on each call only to turn the stored paper or cover
        // into a string resource id.
        ViewPaperResourceProviderPhotobook paperResourceProvider = new ViewPaperResourceProviderPhotobook();
        ViewCoverResourceProviderPhotobook coverResourceProvider = new ViewCoverResourceProviderPhotobook();
        // The title names the choice made in the step before the current one. PAPER shows the book
        // type, COVER_OR_SIZE shows the paper and PRICELIST shows the cover. Any other state gets
        // null.
        switch (history.getCurrentState()) {
            case PAPER:
                return mStringProvider.getStringForBookType(getPhotobookSpecificState(history).getBookType());
            case COVER_OR_SIZE:
                return mStringProvider.getStringResource(paperResourceProvider.getStringForPaper(getPhotobookSpecificState(history).getPaper()));
            case PRICELIST:
                return mStringProvider.getStringResource(coverResourceProvider.getStringForCover(getPhotobookSpecificState(history).getCover()));
            default:
                return null;
        }
    }

    @Override
    public View createPriceListView(PriceListState history, View.OnClickListener listener) {
        // The price list view for photo books is not built here.
        return null;
    }

    /**
     * A product state of another class, or none at all, is replaced by a fresh empty
     * PhotobookSpecificState, which drops earlier selections. Later calls return that same
     * instance, so the type, paper and cover chosen in one view carry over to the next.
     */
    private PhotobookSpecificState getPhotobookSpecificState(final PriceListState history) {
        if (!(history.getProductSpecificState() instanceof PhotobookSpecificState)) {
            history.setProductSpecificState(new PhotobookSpecificState());
        }
        return (PhotobookSpecificState) history.getProductSpecificState();
    }

    /**
     * Holds the book type, paper and cover chosen so far. Each stays null until its list is
     * clicked.
     */
    private class PhotobookSpecificState implements PriceListState.IProductSpecificState {
        private BookType     mBookType;
        private ArticleCover mCover;
        private ArticlePaper mPaper;

        public BookType getBookType() {
            return mBookType;
        }

        public void setBookType(BookType bookType) {
            this.mBookType = bookType;
        }

        public ArticlePaper getPaper() {
            return mPaper;
        }

        public void setPaper(ArticlePaper paper) {
            this.mPaper = paper;
        }

        public ArticleCover getCover() {
            return mCover;
        }

        public void setCover(ArticleCover cover) {
            this.mCover = cover;
        }
    }

    /**
     * Each type pairs two values. The article id prices the row in the type list. The category
     * filters that list, sets which category the price list shows, and starts the info used for
     * the paper and cover lookups.
     */
    public enum BookType {
        MINI(8581, ArticleCategory.A6Across),
        PANORAMA_COMPACT(8075, ArticleCategory.A5Across),
        SQUARE(9231, ArticleCategory.A4Quadratic),
        LARGE(9206, ArticleCategory.A4),
        PANORAMA_LARGE(8579, ArticleCategory.A4Across),
        XL(9264, ArticleCategory.XlQuadratic),;

        private int             mArticleId;
        private ArticleCategory mArticleCategory;

        BookType(int articleId, ArticleCategory articleCategory) {
            mArticleId = articleId;
            mArticleCategory = articleCategory;
        }

        public int getArticleId() {
            return mArticleId;
        }

        public ArticleCategory getArticleCategory() {
            return mArticleCategory;
        }
    }
}
