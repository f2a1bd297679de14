package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText;

/**
 * The side menu: a header (with a close button if wanted) and one row per item; a click on a row runs the item
 * and closes the menu.
 */
public class ViewSideMenuModern extends LinearLayout {

    private Runnable mOnItemClicked;

    public ViewSideMenuModern(Context context, boolean headerCloseButton, List<IOnClickRunnable> items) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setMinimumWidth(UIProperties.dipToPix(280));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.END);
        header.setMinimumHeight(UIProperties.dipToPix(48));
        if (headerCloseButton) {
            ImageButton close = new ImageButton(context);
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setContentDescription("close");
            close.setOnClickListener(v -> clicked());
            header.addView(close);
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        for (IOnClickRunnable item : items) {
            View row;
            if (item instanceof ViewMenuItemIconText.MenuItemIconText) {
                row = new ViewMenuItemIconText(context, (ViewMenuItemIconText.MenuItemIconText) item);
                if (((ViewMenuItemIconText.MenuItemIconText) item).enabled) {
                    row.setOnClickListener(v -> {
                        clicked();
                        item.onClick();
                    });
                }
            } else {
                row = new View(context);
                row.setOnClickListener(v -> {
                    clicked();
                    item.onClick();
                });
            }
            list.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * @param onItemClicked run before an item's action (closes the menu)
     */
    public void setOnItemClicked(Runnable onItemClicked) {
        mOnItemClicked = onItemClicked;
    }

    private void clicked() {
        if (mOnItemClicked != null) {
            mOnItemClicked.run();
        }
    }
}
