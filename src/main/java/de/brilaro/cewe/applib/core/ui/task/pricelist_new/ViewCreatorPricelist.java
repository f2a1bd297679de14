/*
 * Builds the views for each step of a price list flow (category list, format or type, paper, cover
 * or size, and the detailed price list) and picks a title for each step. For the three middle
 * steps it asks IPriceListSpecifics for a creator tied to the current category and delegates to
 * it, passing itself along; if there is none, it returns null. The detail view is built here
 * directly from the article number and category held in the shared PriceListState. Category lists
 * are ListViews of padded ViewPriceListEntry rows, which createFooterViewForList can wrap with a
 * price disclaimer pinned to the bottom.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

public class ViewCreatorPricelist implements IViewCreator {
    private UIController mController;
    private ArticleProvider mArticleProvider;
    private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
    private IPriceListSpecifics mPriceListSpecifics;

    public ViewCreatorPricelist(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider, IPriceListSpecifics priceListSpecifics) {
        this.mController = controller;
        this.mStringProvider = stringProvider;
        this.mArticleProvider = articleProvider;
        this.mPriceListSpecifics = priceListSpecifics;
    }

    //Hook methods
    @Override
    public View createFormatOrTypeView(final PriceListState priceListState, final View.OnClickListener
            categoryListener) {
        // Only the format step clears the article and product-specific selection, so returning to
        // it discards choices made in later steps, while the paper and cover steps keep whatever
        // the state already holds.
        resetPriceListState(priceListState);
        // If there is a product, get the view from it
        if (mPriceListSpecifics.isViewCreatorAvailable(priceListState.getPriceListCategory())) {
            // The category creator is looked up from the specifics on every call and not kept
            // here; passing this gives that creator access to this creator's public helpers.
            return mPriceListSpecifics
                    .getViewCreatorForCategory(priceListState.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this)
                    .createFormatOrTypeView(priceListState, categoryListener);
        }

        // null means this category has no format view; callers have to handle that.
        return null;
    }

    @Override
    public View createPaperView(PriceListState priceListState, final View.OnClickListener listener) {
        // If there is a product, get the view from it
        if (mPriceListSpecifics.isViewCreatorAvailable(priceListState.getPriceListCategory())) {
            return mPriceListSpecifics
                    .getViewCreatorForCategory(priceListState.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this)
                    .createPaperView(priceListState, listener);
        }

        return null;
    }

    @Override
    public View createCoverOrSizeView(PriceListState priceListState, View.OnClickListener listener) {
        // If there is a product, get the view from it
        if (mPriceListSpecifics.isViewCreatorAvailable(priceListState.getPriceListCategory())) {
            return mPriceListSpecifics
                    .getViewCreatorForCategory(priceListState.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this)
                    .createCoverOrSizeView(priceListState, listener);
        }

        return null;
    }

    @Override
    public View createPriceListView(PriceListState priceListState, final View.OnClickListener listener) {
        // Uses the article number and category chosen in earlier steps; resetPriceListState sets
        // these to -1 and null, so they must have been filled again before this step.
        final ViewPriceListDetails result = new ViewPriceListDetails(mController, priceListState
                .getArticleNrToShowInPriceList(), priceListState.getArticleCategoryToShowInPriceList(), true,
                mStringProvider, new PriceListFootnoteManager(mController));

        // The detail view's lazy setup runs right away, before the view is handed back.
        result.initLazy();

        return result;
    }

    private void resetPriceListState(PriceListState priceListState) {
        // Clear the article and product specific selection
        priceListState.setArticleCategoryToShowInPriceList(null);
        // -1 marks that no article is selected.
        priceListState.setArticleNrToShowInPriceList(-1);
        priceListState.setProductSpecificState(null);
    }

    @Override
    public String getTitleForState(PriceListState priceListState) {

        // Titles are tried in order: the fixed prices title for the category list, the category
        // name for the format step, any title from the category creator, then the category name
        // for the price list step; if none applies, null is returned.
        String result = null;

        // If only the categories are shown, return the default category
        if (priceListState.getCurrentState() == PriceListState.CurrentState.CATEGORIES) {
            return mStringProvider
                    .getStringResource(R.string.nav_prices);
        }

        // If there is a category with no format set, return the pricelistCategories-Title
        if (priceListState.getCurrentState() == PriceListState.CurrentState.FORMAT_OR_TYPE) {


            return mStringProvider
                    .getStringForProductCEWE(priceListState
                            .getPriceListCategory());
        }


        // If there is a product, get the formatname from it, null otherwise
        if (mPriceListSpecifics.isViewCreatorAvailable(priceListState.getPriceListCategory())) {

            // The category creator may return null, which falls through to the PRICELIST check
            // below.
            result = mPriceListSpecifics.getViewCreatorForCategory(priceListState.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this).getTitleForState(priceListState);

            if (result != null) { return result; }
        }

        // The pricelist itself has no name, for the name of the product
        if (priceListState.getCurrentState() == PriceListState.CurrentState.PRICELIST) {
            // For example, in PRICELIST state with a creator that returns null, the title is the
            // category's product name.
            return mStringProvider
                    .getStringForProductCEWE(priceListState
                            .getPriceListCategory());
        }

        return result;
    }

    //Touch-behavior
    interface OnCategoryClickedListener {
        /**
         * Called with the category of the tapped row.
         */
        public void onCategoryClicked(PriceListCategories cat);
    }

    /**
     * Builds one row per category, in list order; a tap maps the row position back to the category
     * in the same list, and a null listener makes taps do nothing.
     */
    ListView createCategoryView(final List<PriceListCategories> categories, final OnCategoryClickedListener
            listener) {
        ListView result = new ListView(mController.getContext());

        result.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onCategoryClicked(categories
                        .get(position));
            }
        });

        result.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public String getItem(int position) {
                return mStringProvider
                        .getStringForProductCEWE(categories
                                .get(position));
            }

            @Override
            public long getItemId(int position) {
                // The id is the hash of the category's runtime class, so categories of the same
                // class share an id.
                return categories.get(position).getClass().hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new padded row is built on every call, and convertView is not reused.
                ViewPriceListEntry row = createGenericListEntry();
                row.setTitle(getItem(position));
                return row;
            }
        });

        result.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return result;
    }

    private View getFooterView() {
        // Disclaimer of the NORMAL type, created with the controller's context.
        return PriceDisclaimer.createPricedisclaimerFootnoteView(mController.getContext(), null, PriceDisclaimer
                .DisclaimerType.NORMAL);
    }

    @NonNull
    public View createFooterViewForList(ListView categoryView) {
        // Puts the disclaimer at the bottom and the list at the top of one RelativeLayout; the
        // list passed in is changed in place and becomes a child of the returned layout.
        RelativeLayout result = new RelativeLayout(mController.getContext());

        categoryView.setClipToPadding(false);
        // A 50dp bottom padding with clipToPadding off lets rows scroll through the padding, but
        // the last row can still stop 50dp above the bottom where the disclaimer sits.
        int pixelBuffer = UIProperties.dipToPix(50);
        categoryView.setPadding(0, 0, 0, pixelBuffer);
        RelativeLayout.LayoutParams lText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The footer is added first, so where the two overlap the list is drawn above it.
        result.addView(getFooterView(), lText);

        RelativeLayout.LayoutParams lList = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lList.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        result.addView(categoryView, lList);
        return result;
    }

    @NonNull
    public ViewPriceListEntry createGenericListEntry() {
        ViewPriceListEntry row = new ViewPriceListEntry(mController.getContext());
        // Padding on all four sides is twice the shared margin.
        int buffer = 2 * UIProperties.GetMargin();
        row.setPadding(buffer, buffer, buffer, buffer);
        return row;
    }
}
