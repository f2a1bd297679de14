/*
 * Builds a scrollable two-column price table. A header row with the format and VAT labels comes
 * first, then one row per article with its editor name and lowest price. The article rows are
 * separated by light-gray lines. setupUI clears this view first, so calling it again replaces the
 * whole table. createView builds each row's columns, and addEntryView adds the row with its
 * padding and gravity.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;

import java.util.List;

public class ViewInstantPrintCosts extends RelativeLayout
{

    /**
     * Both fields are recreated on every setupUI call.
     */
    ScrollView mScrollView;
    TableLayout mTableLayout;

    public ViewInstantPrintCosts(Context context, List<Article> articles, ArticleProvider articleProvider)
    {
        super(context);

        setupUI(articles, articleProvider);
    }

    void setupUI(List<Article> articles, ArticleProvider articleProvider)
    {

        // Clearing first keeps a repeated call from stacking a second scroll view on top of the
        // first.
        removeAllViews();
        int padding = UIProperties.dipToPix(20);

        mScrollView = new ScrollView(getContext());
        LayoutParams layoutCenter = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutCenter.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(mScrollView, layoutCenter);

        mTableLayout = new TableLayout(getContext());
        mTableLayout.setPadding(padding, padding, padding, 0);
        mScrollView.addView(mTableLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Puts a divider before every article except the first. For example, 3 articles get 2
        // lines, and no line sits between the header and the first article.
        boolean first = true;

        String imageformat = getContext().getResources().getString(R.string.st_tile_instantprint_format_price);
        String vat = getContext().getResources().getString(R.string.st_tile_instantprint_format_price_vat);

        // first=true gives the header's right column the footnote style instead of bold.
        TableRow row = createView(imageformat, vat, true);
        addEntryView(mTableLayout, row);

        // change background for imageformat row

        row.setBackgroundColor(Color.TRANSPARENT);
        // This runs after addEntryView, so it overrides that padding and gives the header a
        // double-height bottom gap.
        row.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding() * 2);

        // add layout for actual prices

        for (Article article : articles)
        {
            if (!first)
            {
                View line = new View(getContext());
                line.setBackgroundColor(Color.LTGRAY);
                mTableLayout.addView(line, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties
                        .dipToPix(2)));
            }

            first = false;

            // The price text shown is whatever UtilProductInfo returns for this article.
            String price = UtilProductInfo.getLowestPrice(article, articleProvider, getContext(), false);

            TableRow row2 = createView(article.getEditorName(), price, false);

            addEntryView(mTableLayout, row2);

        }

    }

    /**
     * Every row gets side and bottom padding and is centered vertically in the table.
     */
    private void addEntryView(TableLayout tableLayout, TableRow row)
    {
        row.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding());
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout
                .LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        tableLayout.addView(row, lp);
    }

    /**
     * Column 0 has weight 1 and takes the remaining width, while column 1 (weight 0) keeps its own
     * width. The label is at least 250 dp wide; first chooses the header styling.
     */
    TableRow createView(String label, String price, boolean first)
    {
        TableRow tableRow = new TableRow(getContext());

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView priceLabel = new TextView(getContext());
        priceLabel.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.column = 0;
        lp.weight = 1;

        layout.addView(priceLabel);

        tableRow.addView(layout, lp);

        priceLabel.setMinimumWidth(UIProperties.dipToPix(250));
        priceLabel.setText(label);

        priceLabel.setPadding(0, 0, UIProperties.GetPadding() * 2, 0);

        TextView priceValue = new TextView(getContext());
        // A fresh params object is needed; the first one is already attached to the label column.
        lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.column = 1;
        lp.weight = 0;

        tableRow.addView(priceValue, lp);
        // The price is aligned right and to the bottom, so it lines up with the label's baseline
        // area.
        priceValue.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

        if (!first)
        {
            priceValue.setTextAppearance(getContext(), R.style.TextAppearance_Small);
            // Called after setTextAppearance, so bold overrides the style's typeface.
            priceValue.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            priceValue.setTextAppearance(getContext(), R.style.TextAppearance_Footnote);
        }

        priceValue.setText(price);

        return tableRow;
    }
}
