package de.brilaro.cewe.applib.core.utils;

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
}
