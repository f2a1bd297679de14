package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * The title views of the start screen's action bar.
 */
public class ViewActionbarStartScreen {

    /**
     * The start page's title: the app's name.
     */
    public static View createMain(UIController controller, boolean allowsNext) {
        return createWithTitle(controller, allowsNext, controller.getContext().getString(R.string.app_name));
    }

    /**
     * A title in one line. allowsNext keeps the title clickable-looking for pages that go on;
     * the bar itself carries the back arrow and the side menu.
     */
    public static View createWithTitle(UIController controller, boolean allowsNext, String title) {
        TextView view = new TextView(controller.getContext());
        view.setText(title);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTextColor(allowsNext ? Color.BLACK : Color.DKGRAY);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}
