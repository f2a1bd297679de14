/*
 * Supplies the price-list views for photo prints. Only the format-or-type step builds a view: a
 * list of the article categories the provider offers. A click on a row records the chosen category
 * in the shared PriceListState and then runs the caller's listener. The cover, paper and
 * price-list views return null, and a title exists only for the price-list state, taken from the
 * chosen category.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

public class ViewCreatorPhotos implements IViewCreator {

    private UIController mController;
    private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
    private ArticleProvider mArticleProvider;
    private ViewCreatorPricelist mGenericCreator;


    public ViewCreatorPhotos(UIController controller,
                             AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                             ArticleProvider articleProvider,
                             ViewCreatorPricelist genericCreator) {
        mController = controller;
        mArticleProvider = articleProvider;
        mGenericCreator = genericCreator;
        // Wrapping the provider here means that both the list rows and getTitleForState use the
        // creative-print title.
        mStringProvider = new StringProviderPhotos(stringProvider);
    }

    @Override
    public View createFormatOrTypeView(final PriceListState state, View.OnClickListener onClickListener) {
        ListView lv = new ListView(mController.getContext());
        // Categories of the current price-list category keep their order, but only those the
        // article provider has are kept. The same final list backs both the rows and the click
        // positions, so they stay aligned.
        final List<ArticleCategory> categories = new ArrayList<>();
        for (ArticleCategory ac : state.getPriceListCategory().getArticleCategories()) {
            if (mArticleProvider.hasCategory(ac)) {
                categories.add(ac);
            }
        }
        lv.setOnItemClickListener((parent, view, position, id) -> {
            ArticleCategory category = categories.get(position);
            state.setArticleCategoryToShowInPriceList(category);
            if (onClickListener != null) {
                // The listener receives a null view, so it cannot use its argument.
                onClickListener.onClick(null);
            }
        });
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public String getItem(int position) {
                return mStringProvider.getStringForProductCEWE(categories.get(position));
            }

            @Override
            public long getItemId(int position) {
                // Row ids come from the category's hash code, not from the row position.
                return (long) categories.get(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused; each call builds a fresh generic entry, titled
                // through the wrapped provider and priced with the lowest price among that
                // category's articles.
                ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
                entry.setTitle(getItem(position));
                entry.setPrice(UtilProductInfo.getLowestPrice(mArticleProvider.getArticles(categories.get(position)),
                        mArticleProvider, mController.getContext(), false));
                return entry;
            }
        };

        lv.setAdapter(adapter);
        // The list is returned wrapped in the generic creator's footer view rather than on its
        // own.
        return mGenericCreator.createFooterViewForList(lv);
    }

    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public String getTitleForState(PriceListState state) {
        // Any state other than PRICELIST has no title and returns null.
        switch (state.getCurrentState()) {
            case PRICELIST:
                return mStringProvider.getStringForProductCEWE(state.getArticleCategoryToShowInPriceList());
            default:
                return null;
        }
    }
}
