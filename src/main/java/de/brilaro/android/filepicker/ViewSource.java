package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.View;

import de.brilaro.android.views.ViewIcosText;
import de.brilaro.android.views.ViewImage2;

/**
 * A source in the source list: its icon over its name.
 */
class ViewSource extends ViewIcosText {

    ViewSource(Context context) {
        super(context, 1);
    }

    @Override
    protected View createIco(int i) {
        return new ViewImage2(getContext());
    }

    @Override
    public ViewImage2 getIco(int i) {
        return (ViewImage2) super.getIco(i);
    }

    /** Clears the icon until the new one is set. */
    void setToLoadingAll() {
        getIco(0).setImage((android.graphics.Bitmap) null);
    }
}
