package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress;
import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The store the user ordered at last: name and address.
 */
public class ViewLastFilial extends LinearLayout {

    public ViewLastFilial(Context context, StoreLocation store) {
        super(context);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        title.setText(R.string.my_account_overview_change_last_shop);
        addView(title);
        line(new ViewAddress.ViewAddressModel(store).getTitle());
        line(new ViewAddress.ViewAddressModel(store).getAddress());
    }

    private void line(String text) {
        if (text != null && !text.trim().isEmpty()) {
            TextView t = new TextView(getContext());
            t.setText(text);
            addView(t);
        }
    }
}
