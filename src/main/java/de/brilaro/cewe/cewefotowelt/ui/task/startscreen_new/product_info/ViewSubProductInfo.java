package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * One sub-product in the product info: title and price in a row, the subtitle and the delivery
 * time below.
 */
public class ViewSubProductInfo extends LinearLayout {
    private final TextView mTitle;
    private final TextView mPrice;
    private final TextView mSubtitle;
    private final TextView mDelivery;

    public ViewSubProductInfo(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.dipToPix(4);
        setPadding(0, padding, 0, padding);
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitle = text(context, 16, Color.BLACK);
        row.addView(mTitle, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mPrice = text(context, 16, Color.BLACK);
        mPrice.setGravity(Gravity.RIGHT);
        row.addView(mPrice);
        mSubtitle = text(context, 14, Color.GRAY);
        addView(mSubtitle);
        mDelivery = text(context, 14, Color.GRAY);
        addView(mDelivery);
    }

    private static TextView text(Context context, int sp, int color) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    public void setSubProductInfo(SubProductInfo info) {
        mTitle.setText(info.getTitle());
        mPrice.setText(info.getPrice());
        mSubtitle.setText(info.getSubTitle());
        mSubtitle.setVisibility(info.getSubTitle() == null ? GONE : VISIBLE);
        mDelivery.setText(info.getDeliveryInDays() == null ? null
                : getContext().getString(R.string.delivery_in_days, info.getDeliveryInDays()));
        mDelivery.setVisibility(info.getDeliveryInDays() == null ? GONE : VISIBLE);
    }
}
