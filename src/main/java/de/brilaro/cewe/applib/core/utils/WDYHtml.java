package de.brilaro.cewe.applib.core.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * HTML texts as spans, without the blank lines Html puts after the last paragraph.
 */
public final class WDYHtml {

    private WDYHtml() {
    }

    public static Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        Spanned s = Html.fromHtml(source == null ? "" : source, flags, imageGetter, tagHandler);
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return end == s.length() ? s : (Spanned) new SpannableStringBuilder(s, 0, end);
    }
}
