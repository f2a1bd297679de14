package com.brilaro.wiz.app.fx;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared texts and formats of the desktop app's views.
 */
public class Resources {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public synchronized String formatTime(long millis) {
        return timeFormat.format(new Date(millis));
    }

    /**
     * The short form of an id shown in lists.
     */
    public String shortId(Object hash) {
        String s = String.valueOf(hash);
        return s.length() > 10 ? s.substring(0, 10) : s;
    }
}
