package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.List;

/**
 * Rows of the product info dialog: per sub-product its title and price, below them the subtitle
 * and the delivery time.
 */
public class AdapterSubProductInfo extends BaseAdapter {
    private final List<SubProductInfo> mInfos;
    private final int mTextSizeType;
    private final float mTextSize;
    private final UIController mController;

    public AdapterSubProductInfo(List<SubProductInfo> infos, int textSizeType, float textSize, UIController controller) {
        mInfos = infos;
        mTextSizeType = textSizeType;
        mTextSize = textSize;
        mController = controller;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public SubProductInfo getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubProductInfo info = getItem(position);
        LinearLayout row = new LinearLayout(mController.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.dipToPix(4);
        row.setPadding(0, padding, 0, padding);

        LinearLayout head = new LinearLayout(mController.getContext());
        head.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(head);
        head.addView(text(info.getTitle(), Color.BLACK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (info.getPrice() != null) {
            TextView price = text(info.getPrice(), Color.BLACK);
            price.setGravity(Gravity.RIGHT);
            head.addView(price);
        }
        if (info.getSubTitle() != null) {
            row.addView(text(info.getSubTitle(), Color.GRAY));
        }
        if (info.getDeliveryInDays() != null) {
            row.addView(text(mController.getContext().getString(R.string.delivery_in_days, info.getDeliveryInDays()), Color.GRAY));
        }
        return row;
    }

    private TextView text(String s, int color) {
        TextView t = new TextView(mController.getContext());
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(mTextSizeType, mTextSize);
        return t;
    }
}
