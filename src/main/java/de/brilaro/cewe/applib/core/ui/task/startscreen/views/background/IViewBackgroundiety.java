package de.brilaro.cewe.applib.core.ui.task.startscreen.views.background;

import android.view.View;

/**
 * A tiled background behind the start-screen pagers that follows their scrolling.
 */
public interface IViewBackgroundiety {
    View getView();

    int getTileOffsetX();

    int getTileOffsetY();

    /**
     * Returns true when the offset changed.
     */
    boolean setTileOffset(int x, int y);

    int getInternalScrollX();

    void setScroll(int x, int y);
}
