package de.brilaro.cewe.applib.core.ui.views.colorpicker;

import android.view.View;
import android.widget.GridLayout;

import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.resources.CWColor;

/**
 * A table of colour swatches to pick one from; the chosen one is framed.
 */
public class ViewColorTable extends GridLayout {

    private CWColor mSelected;
    private View    mSelectedView;

    public ViewColorTable(UIController<?> controller, int initialColor, List<CWColor> colors, RecentColorController recent) {
        super(controller.getContext());
        setColumnCount(6);
        int size = UIProperties.dipToPix(44);
        int pad = UIProperties.dipToPix(3);
        mSelected = new CWColor(initialColor, "");
        for (CWColor c : colors) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(c.getColor());
            swatch.setContentDescription(c.getName());
            LayoutParams lp = new LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(pad, pad, pad, pad);
            swatch.setOnClickListener(v -> select(c, v));
            addView(swatch, lp);
            if (c.getColor() == initialColor) {
                select(c, swatch);
            }
        }
    }

    private void select(CWColor color, View view) {
        if (mSelectedView != null) {
            mSelectedView.setAlpha(1f);
        }
        mSelected = color;
        mSelectedView = view;
        view.setAlpha(0.6f);
    }

    /**
     * @return the chosen colour (the initial one until the user picks another)
     */
    public CWColor getColor() {
        return mSelected;
    }
}
