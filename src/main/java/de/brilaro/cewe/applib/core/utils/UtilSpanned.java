package de.brilaro.cewe.applib.core.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Texts with clickable parts.
 */
public final class UtilSpanned {

    private UtilSpanned() {
    }

    /**
     * @return the whole text as one link running the action (the text view needs a link movement method)
     */
    public static Spanned asClickableLinkText(String text, Runnable onClick) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Like {@link #asClickableLinkText(String, Runnable)} for a text in html (with the tag handler, may be null).
     */
    public static Spanned asClickableLinkText(String html, Runnable onClick, Html.TagHandler tagHandler) {
        SpannableString s = new SpannableString(Html.fromHtml(html, null, tagHandler));
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }
        }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
