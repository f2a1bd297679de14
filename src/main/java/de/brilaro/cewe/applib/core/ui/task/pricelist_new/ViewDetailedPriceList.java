/*
 * Plain ScrollView subclass that only forwards its context and adds no behavior.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.widget.ScrollView;

public class ViewDetailedPriceList extends ScrollView {
    public ViewDetailedPriceList(Context context) {
        super(context);
    }
}
