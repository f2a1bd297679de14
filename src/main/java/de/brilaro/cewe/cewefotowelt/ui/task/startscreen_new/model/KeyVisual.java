package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.R;

/**
 * The key visuals of the start screen's tiles.
 */
public class KeyVisual {
    /**
     * The illustration on the photo book tile (shown when R.bool.starscreen_show_ille is set).
     */
    public static KeyVisualGenerator getKeyVisualIlle(Context context) {
        return new KeyVisualGenerator(R.drawable.key_visual_ille);
    }
}
