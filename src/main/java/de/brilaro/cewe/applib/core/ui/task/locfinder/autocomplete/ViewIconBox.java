package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A view (e.g. a search field) with an icon in front of it.
 */
public class ViewIconBox<T extends View> extends LinearLayout {
    private final T mChild;
    private final ImageView mIcon;

    public ViewIconBox(Context context, T child) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding / 2, padding, padding / 2);
        mIcon = new ImageView(context);
        mIcon.setImageResource(android.R.drawable.ic_menu_search);
        addView(mIcon, new LayoutParams(UIProperties.dipToPix(24), UIProperties.dipToPix(24)));
        mChild = child;
        addView(child, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public T getChild() {
        return mChild;
    }

    public ImageView getIcon() {
        return mIcon;
    }
}
