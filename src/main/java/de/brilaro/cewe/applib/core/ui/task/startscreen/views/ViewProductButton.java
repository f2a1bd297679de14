/*
 * Product tile view that adds a button pinned to the bottom-left corner. The button is styled by
 * the screen, and it gets a different background, slight transparency, padding and a single line
 * when the customization module's check passes. Its text and click listener are set separately
 * from the tile listener passed to the superclass.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.ViewProduct;

public class ViewProductButton extends ViewProduct {
    private Button mBtn;

    public ViewProductButton(ICeweScreen screen, Tile tile, View.OnClickListener clickListener, boolean showDescription) {
        super(screen, tile, clickListener, showDescription, null, null);
        mBtn = new Button(screen.getContext());
        // Arrow icon on the left side only; 0 means no drawable for the other sides.
        mBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uis_start_ico_arrow_more, //ico
                0,  // top
                0,  // right
                0); // bottom
        screen.initStyleButton(mBtn);
        // This extra styling runs after the screen's own button styling, so it overrides those
        // values.
        if (screen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustPixum()) {
            mBtn.setBackgroundResource(R.drawable.btn_icon_and_text);
            mBtn.setAlpha(0.8f);
            int l = UIProperties.dipToPix(8);
            mBtn.setPadding(l, 0, l, 0);
            mBtn.setSingleLine();
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin keeps the button off the tile's lower edge by the screen's medium
        // margin.
        lp.setMargins(0, 0, 0, screen.getMarginMed());

        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mBtn, lp);

    }

    /**
     * Only the button gets this listener; the listener passed to the constructor stays with the
     * superclass.
     */
    public void setClickListener(View.OnClickListener l) {
        mBtn.setOnClickListener(l);
    }

    public void setBtnText(int text) {
        mBtn.setText(text);
    }
}
