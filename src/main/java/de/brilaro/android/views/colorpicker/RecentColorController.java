package de.brilaro.android.views.colorpicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The colors the user chose last, newest first, without repeats and up to a maximum count.
 */
public class RecentColorController {

    private static final int MAX = 8;

    private final List<Integer> mColors = new ArrayList<>();

    /** Puts the color in front (removing an earlier use); the oldest beyond the maximum goes. */
    public synchronized void addColor(int color) {
        mColors.remove(Integer.valueOf(color));
        mColors.add(0, color);
        while (mColors.size() > MAX) {
            mColors.remove(mColors.size() - 1);
        }
    }
}
