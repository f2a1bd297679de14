/*
 * Builds the calendar steps of the price list. The first step is a list of calendar types that the
 * article provider offers. The second step, for every type except the advent calendar, is a list
 * of papers with prices. Each list's click handler writes the choice into a CalendarSpecificState
 * kept on the shared PriceListState, tells the price list which article category or article number
 * to show, and then fires the caller's listener with a null view. The paper view and the titles
 * read the type stored by the type view, so the type list must be clicked first.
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
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaperResourceProviderCalendar;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IViewCreator for Calendars
 */
public class ViewCreatorCalendar implements IViewCreator {
    /**
     * Gives the context used to build lists and to resolve string resources.
     */
    private UIController                    mController;
    private ViewCreatorPricelist            mGenericCreator;
    /**
     * Wraps the string provider passed in and supplies calendar type names, price strings and
     * string resources.
     */
    private StringProviderCalendar          mStringProvider;
    private ArticleProvider                 mArticleProvider;

    public ViewCreatorCalendar(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
        mController = controller;
        mArticleProvider = articleProvider;
        mGenericCreator = genericCreator;
        mStringProvider = new StringProviderCalendar(stringProvider);
    }

    @Override
    public View createFormatOrTypeView(PriceListState history, View.OnClickListener listener) {
        // Only types whose category the provider has are listed. This one list maps click
        // positions and adapter positions back to a type, so both always agree on the order.
        final List<CalendarType> calendarTypes = new ArrayList<>();
        for (CalendarType type : CalendarType.values()) {
            if (mArticleProvider.hasCategory(type.getArticleCategory())) {
                calendarTypes.add(type);
            }
        }
        ListView list = new ListView(mController.getContext());
        list.setOnItemClickListener((parent, view, position, id) -> {
            CalendarType type = calendarTypes.get(position);
            // Stored on the shared state so that createPaperView and getTitleForState can read the
            // chosen type later.
            getCalendarSpecificState(history).setCalendarType(type);
            history.setArticleCategoryToShowInPriceList(type.getArticleCategory());
            if (listener != null) {
                // The listener always receives a null view, so it must not rely on its argument.
                listener.onClick(null);
            }
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return calendarTypes.size();
            }

            @Override
            public String getItem(int position) {
                return mStringProvider.getStringForCalendarType(calendarTypes.get(position));
            }

            @Override
            public long getItemId(int position) {
                return calendarTypes.get(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused, so each call builds a new generic entry. The price
                // comes from the type's fixed article id, not from a paper or cover.
                ViewPriceListEntry view = mGenericCreator.createGenericListEntry();
                view.setTitle(getItem(position));
                view.setPrice(mStringProvider.getPriceString(calendarTypes.get(position).getArticleId(), true));
                return view;
            }
        });
        // The list is returned wrapped by the generic creator's footer view rather than on its
        // own.
        return mGenericCreator.createFooterViewForList(list);
    }

    @Override
    public View createCoverOrSizeView(PriceListState history, View.OnClickListener listener) {
        // Calendars have no cover or size step, so no view is built.
        return null;
    }

    @Override
    public View createPaperView(PriceListState history, View.OnClickListener listener) {
        final CalendarSpecificState specificHistory = getCalendarSpecificState(history);
        // An advent calendar gets no paper view. For every other type, the type must already be
        // set by the type list, because getArticleCategory is called on it below.
        if (specificHistory.getCalendarType() == CalendarType.AdventCalendar) {
            return null;
        }
        final ViewPaperResourceProviderCalendar viewPaperResourceProvider = new ViewPaperResourceProviderCalendar();
        final InfoAssistent info = new InfoAssistent(specificHistory.getCalendarType().getArticleCategory(), ArticleCategory.Calendar);

        // If the lookup throws, the error is logged and an empty map is passed on. Clicks then
        // find no entry, and the article number is left as it was.
        Map<ArticlePaper, Integer> mapPapers = null;
        try {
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
        // A lambda may only capture effectively final locals, and mapPapers is assigned in more
        // than one place, so it is copied here.
        final Map<ArticlePaper, Integer> finalMapPapers = mapPapers;
        list.setOnItemClickListener((parent, view, position, id) -> {
            AbsUISAssistent.AssistentItem paperItem = paperItems.get(position);
            // The row id is a wdy id string. The paper is stored first, then every map key with
            // the same wdy id sets its value as the article number. If several keys match, the
            // last one in the map's iteration order wins. If none match, nothing is set.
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
                // The row title is the localized paper name, found by parsing the row id back into
                // a paper and asking the resource provider for its string.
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
                // The price is the item's own money, formatted at asterisk level one.
                view.setPrice(Formatter.formatMoney(mController.getContext(), paperItems.get(position).getMoney(), Asterisks.LEVEL_ONE, false));
                return view;
            }
        });
        return mGenericCreator.createFooterViewForList(list);
    }

    @Override
    public String getTitleForState(PriceListState history) {
        ViewPaperResourceProviderCalendar viewResourceProvider = new ViewPaperResourceProviderCalendar();
        // The title names the choice made in the step before the current one. PAPER shows the
        // calendar type, and COVER_OR_SIZE and PRICELIST show the paper. Any other state gets
        // null.
        switch (history.getCurrentState()) {
            case PAPER:
                return mStringProvider.getStringForCalendarType(getCalendarSpecificState(history).getCalendarType());
            case COVER_OR_SIZE:
                return mStringProvider.getStringResource(viewResourceProvider.getStringForPaper(getCalendarSpecificState(history).getPaper()));
            case PRICELIST:
                return mStringProvider.getStringResource(viewResourceProvider.getStringForPaper(getCalendarSpecificState(history).getPaper()));
            default:
                return null;
        }
    }

    @Override
    public View createPriceListView(PriceListState history, View.OnClickListener listener) {
        // The price list view for calendars is not built here.
        return null;
    }

    /**
     * A product state of another class, or none at all, is replaced by a fresh empty
     * CalendarSpecificState, which discards earlier selections. Later calls return that same
     * instance, so choices made in one view are seen by the next.
     */
    private CalendarSpecificState getCalendarSpecificState(final PriceListState history) {
        if (!(history.getProductSpecificState() instanceof CalendarSpecificState)) {
            history.setProductSpecificState(new CalendarSpecificState());
        }
        return (CalendarSpecificState) history.getProductSpecificState();
    }

    /**
     * Holds the calendar type and the paper chosen so far. Both stay null until the matching list
     * is clicked.
     */
    private class CalendarSpecificState implements PriceListState.IProductSpecificState {
        private CalendarType mCalendarType;
        private ArticlePaper mPaper;

        public CalendarType getCalendarType() {
            return mCalendarType;
        }

        public void setCalendarType(CalendarType calendarType) {
            mCalendarType = calendarType;
        }

        public ArticlePaper getPaper() {
            return mPaper;
        }

        public void setPaper(ArticlePaper paper) {
            mPaper = paper;
        }
    }

    /**
     * Each type pairs two values. The article id prices the row in the type list. The category
     * filters that list and sets which category the price list shows.
     */
    public enum CalendarType {
        CalA3(9286, ArticleCategory.CalA3),
        CalA4(9287, ArticleCategory.CalA4),
        CalA3Quer(8088, ArticleCategory.CalA3Quer),
        CalA4Quer(8089, ArticleCategory.CalA4Quer),
        CalTable(7058, ArticleCategory.CalTable),
        AdventCalendar(9417, ArticleCategory.AdventCalendar),;

        private int             mArticleId;
        private ArticleCategory mArticleCategory;

        CalendarType(int articleId, ArticleCategory articleCategory) {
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
