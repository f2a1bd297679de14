package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.graphics.Typeface;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A section title of the cart screens.
 */
public class ViewTitle extends TextView {

    public ViewTitle(UIController<?> controller, int textRes) {
        super(controller.getContext());
        setText(textRes);
        setTextSize(18);
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = UIProperties.GetPadding();
        setPadding(0, padding, 0, padding);
    }
}
