package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.ImageView;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The action bar view of the cloud screens: the app's logo on the left.
 */
public class ViewActionbarCMP extends ViewActionbarCustomSC {

    public ViewActionbarCMP(Context context, CharSequence title) {
        super(context, title);
    }

    public static ViewActionbarCMP createOnlyLeftLogo(UIController<?> controller) {
        Context c = controller.getContext();
        ViewActionbarCMP v = new ViewActionbarCMP(c, "");
        ImageView logo = new ImageView(c);
        logo.setImageResource(c.getApplicationInfo().icon);
        v.addView(logo, 0);
        return v;
    }
}
