package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The custom view of the action bar: the app's name, with or without the partner's logos.
 */
public class ViewActionbarCustomSC extends LinearLayout {

    public ViewActionbarCustomSC(Context context, CharSequence title) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTextSize(18);
        addView(tv);
    }

    /**
     * @return the bar view showing only the app's name
     */
    public static ViewActionbarCustomSC createWithoutLogos(UIController<?> controller) {
        Context c = controller.getContext();
        return new ViewActionbarCustomSC(c, c.getString(controller.getApplication().getAppNameResource()));
    }
}
