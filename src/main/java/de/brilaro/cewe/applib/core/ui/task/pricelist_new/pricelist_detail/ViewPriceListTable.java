package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * The price table of a product: a title, then one row per entry with its name and price. May be filled from
 * any thread.
 */
public class ViewPriceListTable extends TableLayout {
    private final TextView mTitle;

    public ViewPriceListTable(UIController<?> controller) {
        super(controller.getContext());
        setStretchAllColumns(false);
        setColumnStretchable(0, true);
        mTitle = new TextView(getContext());
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setTextSize(17);
        addView(mTitle);
    }

    public void setTitleTable(String title) {
        main.run(() -> mTitle.setText(title));
    }

    /**
     * Rows of name and value (the value may hold html, e.g. footnote marks).
     */
    public void setContent(ArrayList<String> names, ArrayList<String> values) {
        final List<String> n = new ArrayList<>(names);
        final List<String> v = new ArrayList<>(values);
        main.run(() -> {
            removeViews(1, getChildCount() - 1);
            int padding = UIProperties.dipToPix(4f);
            for (int i = 0; i < n.size(); i++) {
                TableRow row = new TableRow(getContext());
                TextView name = new TextView(getContext());
                name.setText(n.get(i) == null ? "" : Html.fromHtml(n.get(i)));
                name.setPadding(0, padding, padding, padding);
                TextView value = new TextView(getContext());
                value.setText(i < v.size() && v.get(i) != null ? Html.fromHtml(v.get(i)) : "");
                value.setGravity(Gravity.RIGHT);
                value.setPadding(padding, padding, 0, padding);
                row.addView(name);
                row.addView(value);
                addView(row);
            }
        });
    }
}
