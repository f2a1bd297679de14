package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The price list: the categories, then per category its steps (format or type, paper, cover or size, as the
 * app's {@link IPriceListSpecifics} gives them) down to the table of prices, add-ons, shipping and delivery
 * times from the installed resources. Back goes one step up.
 */
public abstract class AbsUIS_PriceList<UICtrl extends UIController<?>, Act extends AbsActivityCewe<?>> extends AbsUIS<UICtrl, Act> {

    /**
     * The texts of the price list.
     */
    public interface IStringProviderPriceList {
        String getStringForProductCEWE(PriceListCategories category);

        String getStringForProductCEWE(ArticleCategory category);

        /**
         * @return the lowest price of the article, with "from" when asked
         */
        String getPriceString(int articleId, boolean withPrefix);

        String getStringResource(int resId);
    }

    private final List<PriceListCategories> mCategories;
    private final ArticleProvider mArticleProvider;
    private final ViewCreatorPricelist mGenericCreator;
    private final IStringProviderPriceList mStringProvider;
    private final FrameLayout mContent;
    private final PriceListState mState = new PriceListState();
    private final Deque<PriceListState.CurrentState> mHistory = new ArrayDeque<>();
    private final CWProject mProject;

    public AbsUIS_PriceList(UICtrl controller, String source, List<PriceListCategories> categories, ArticleCategory startArticleCategory, CWProject project)
            throws SwitchingException {
        super(controller, "pricelist");
        mProject = project;
        mCategories = categories == null || categories.isEmpty() ? PriceListCategories.allCategories() : categories;
        mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        mStringProvider = createStringProvider();
        mGenericCreator = new ViewCreatorPricelist(controller, mStringProvider, mArticleProvider, getPriceListSpecifics());
        mContent = new FrameLayout(getContext());
        addView(mContent);

        PriceListCategories start = null;
        if (startArticleCategory != null) {
            for (PriceListCategories c : mCategories) {
                if (c.contains(startArticleCategory)) {
                    start = c;
                    break;
                }
            }
        }
        // the prices of the start category at once, unless its group has steps of its own (their choices, e.g. a photo
        // book's cover, name the prices) or the shop does not offer it: then the group's first step, with what is offered
        if (start != null && !getPriceListSpecifics().isViewCreatorAvailable(start) && mArticleProvider.hasCategory(startArticleCategory)) {
            mState.setPriceListCategory(start);
            mState.setArticleCategoryToShowInPriceList(startArticleCategory);
            show(PriceListState.CurrentState.PRICELIST, false);
        } else if (start != null || mCategories.size() == 1) {
            mState.setPriceListCategory(start != null ? start : mCategories.get(0));
            show(PriceListState.CurrentState.FORMAT_OR_TYPE, false);
        } else {
            show(PriceListState.CurrentState.CATEGORIES, false);
        }
    }

    /**
     * The products of the app with their own steps.
     */
    protected abstract IPriceListSpecifics getPriceListSpecifics();

    protected IStringProviderPriceList createStringProvider() {
        return new DefaultStringProvider();
    }

    public PriceListState getPriceListState() {
        return mState;
    }

    /**
     * Shows the step; a step the product does not have is passed over.
     */
    private void show(PriceListState.CurrentState step, boolean remember) {
        show(step, remember, mState.getCurrentState());
    }

    /**
     * @param from the step shown before (back returns to it), not one passed over on the way
     */
    private void show(PriceListState.CurrentState step, boolean remember, PriceListState.CurrentState from) {
        mState.setCurrentState(step);
        View view;
        View.OnClickListener next = v -> show(mState.getCurrentState().next(), true);
        switch (step) {
            case CATEGORIES:
                ListView list = mGenericCreator.createCategoryView(mCategories, cat -> {
                    mState.setPriceListCategory(cat);
                    show(PriceListState.CurrentState.FORMAT_OR_TYPE, true);
                });
                view = mGenericCreator.createFooterViewForList(list);
                break;
            case FORMAT_OR_TYPE:
                view = mGenericCreator.createFormatOrTypeView(mState, next);
                if (view == null) {
                    view = createArticleCategoryView(next);
                }
                break;
            case PAPER:
                view = mGenericCreator.createPaperView(mState, next);
                break;
            case COVER_OR_SIZE:
                view = mGenericCreator.createCoverOrSizeView(mState, next);
                break;
            default:
                view = null;
                if (getPriceListSpecifics().isViewCreatorAvailable(mState.getPriceListCategory())) {
                    view = getPriceListSpecifics().getViewCreatorForCategory(mState.getPriceListCategory(), getController(), mStringProvider, mArticleProvider,
                            mGenericCreator).createPriceListView(mState, null);
                }
                if (view == null) {
                    view = mGenericCreator.createPriceListView(mState, null);
                }
                break;
        }
        if (view == null) {
            show(step.next(), remember, from);
            return;
        }
        if (remember && from != step) {
            mHistory.push(from);
        }
        mContent.removeAllViews();
        mContent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        initActionbar();
    }

    /**
     * The article categories of the category that the shop offers; one alone is taken without asking.
     */
    private View createArticleCategoryView(View.OnClickListener next) {
        final List<ArticleCategory> offered = new ArrayList<>();
        for (ArticleCategory c : mState.getPriceListCategory().getArticleCategories()) {
            if (mArticleProvider.hasCategory(c)) {
                offered.add(c);
            }
        }
        if (offered.size() <= 1) {
            mState.setArticleCategoryToShowInPriceList(offered.isEmpty() ? mState.getPriceListCategory().getArticleCategories()[0] : offered.get(0));
            return null;
        }
        ListView list = new ListView(getContext());
        list.setOnItemClickListener((parent, v, position, id) -> {
            mState.setArticleCategoryToShowInPriceList(offered.get(position));
            next.onClick(null);
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return offered.size();
            }

            @Override
            public String getItem(int position) {
                return mStringProvider.getStringForProductCEWE(offered.get(position));
            }

            @Override
            public long getItemId(int position) {
                return offered.get(position).ordinal();
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                ViewPriceListEntry row = mGenericCreator.createGenericListEntry();
                row.setTitle(getItem(position));
                row.setPrice(UtilProductInfo.getLowestPrice(mArticleProvider.getArticles(offered.get(position)), mArticleProvider, getContext()));
                return row;
            }
        });
        return mGenericCreator.createFooterViewForList(list);
    }

    private void initActionbar() {
        String title = mGenericCreator.getTitleForState(mState);
        UIController.CWActionbarConfigurator cfg = getActionbarConfigurator();
        cfg.clear().apply();
        cfg.setHierarchyUpAction(title == null ? mStringProvider.getStringResource(R.string.nav_prices) : title, item -> stepBack());
        cfg.setRespectInLayout(true);
        cfg.apply();
    }

    /**
     * One step up; from the first step the screen is left.
     */
    private void stepBack() {
        if (mHistory.isEmpty()) {
            goBackToPriorUIState();
        } else {
            show(mHistory.pop(), false);
        }
    }

    @Override
    public boolean dispatchBackButtonClick() {
        stepBack();
        return true;
    }

    @Override
    protected void release() {
    }

    @Override
    public String getName() {
        return "pricelist";
    }

    /**
     * Texts from the app's resources and prices from the installed articles.
     */
    protected class DefaultStringProvider implements IStringProviderPriceList {

        @Override
        public String getStringForProductCEWE(PriceListCategories category) {
            if (category == null) {
                return "";
            }
            switch (category) {
                case PHOTOBOOK:
                    return getStringResource(R.string.pl_category_photobook);
                case PHOTOS:
                    return getStringResource(R.string.pl_category_photos);
                case CALENDAR:
                    return getStringResource(R.string.pl_category_calendar);
                case WALL_DECOR:
                    return getStringResource(R.string.pl_category_wall_decor);
                default:
                    return getStringResource(R.string.pl_category_cards);
            }
        }

        @Override
        public String getStringForProductCEWE(ArticleCategory category) {
            if (category == null) {
                return "";
            }
            switch (category) {
                case Photobook:
                    return getStringResource(R.string.pl_product_photobook);
                case PureBook:
                    return getStringResource(R.string.pl_product_photobook_pure);
                case Photoprint:
                case PrintSimple:
                    return getStringResource(R.string.fotos);
                case PrintCreative:
                    return getStringResource(R.string.pl_product_creative_photos);
                case Card:
                case CardXL:
                case GreetingCard:
                    return getStringResource(R.string.pl_product_greetingcards);
                case Postcards:
                case DirectPostcard:
                    return getStringResource(R.string.postcard);
                case AdventCalendar:
                    return getStringResource(R.string.pl_product_adventcalendar);
                case Calendar:
                    return getStringResource(R.string.calendars);
                case Poster:
                    return getStringResource(R.string.st_tile_title_poster);
                case Photoscreen:
                case WallDeco:
                    return getStringResource(R.string.st_tile_title_photoscreens);
                default:
                    return category.name();
            }
        }

        @Override
        public String getPriceString(int articleId, boolean withPrefix) {
            return UtilProductInfo.getLowestPrice(Collections.singletonList(articleId), mArticleProvider, getContext(), withPrefix);
        }

        @Override
        public String getStringResource(int resId) {
            return getContext().getString(resId);
        }
    }

    /**
     * @return the project the price list was opened from (the app's controller returns to it), null for none
     */
    public CWProject getProject() {
        return mProject;
    }
}
