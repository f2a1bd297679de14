package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The advert for the other app: a header picture and a text with the link.
 */
public class ViewOtherAppsAdvertisement extends LinearLayout {
    private final ImageView mHeader;
    private final TextView mLink;

    public ViewOtherAppsAdvertisement(UIController<?> controller) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        mHeader = new ImageView(getContext());
        mHeader.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, getHeaderViewHeight()));
        mLink = new TextView(getContext());
        mLink.setGravity(Gravity.CENTER);
        mLink.setTextSize(16);
        int padding = UIProperties.GetPadding() * 2;
        mLink.setPadding(padding, padding, padding, padding);
        addView(mLink);
    }

    public int getHeaderViewHeight() {
        return UIProperties.dipToPix(200);
    }

    public void setHeaderImageForeground(int drawable) {
        mHeader.setImageResource(drawable);
    }

    public void setHeaderViewImageForegroundPadding(int left, int top, int right, int bottom) {
        mHeader.setPadding(left, top, right, bottom);
    }

    public void setLinkText(String text) {
        mLink.setText(text);
        Linkify.addLinks(mLink, Linkify.WEB_URLS);
    }
}
