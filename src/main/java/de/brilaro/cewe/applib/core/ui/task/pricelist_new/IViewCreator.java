package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;

/**
 * Makes the views of the price list's steps for a product; null where the product has no such step. The listener
 * is called (with a null view) when the user chose in the step.
 */
public interface IViewCreator {
    View createFormatOrTypeView(PriceListState state, View.OnClickListener listener);

    View createPaperView(PriceListState state, View.OnClickListener listener);

    View createCoverOrSizeView(PriceListState state, View.OnClickListener listener);

    View createPriceListView(PriceListState state, View.OnClickListener listener);

    /**
     * @return the title of the step, null when the product has none
     */
    String getTitleForState(PriceListState state);
}
