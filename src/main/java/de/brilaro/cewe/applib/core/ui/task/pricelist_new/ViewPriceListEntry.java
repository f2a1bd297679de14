package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of a price list: a title and, on the right, a price.
 */
public class ViewPriceListEntry extends LinearLayout {
    private final TextView mTitle;
    private final TextView mPrice;

    public ViewPriceListEntry(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextSize(17);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mPrice = new TextView(context);
        mPrice.setTextSize(15);
        addView(mPrice, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * The price text (may hold html).
     */
    public void setPrice(String price) {
        mPrice.setText(price == null ? "" : Html.fromHtml(price));
    }
}
