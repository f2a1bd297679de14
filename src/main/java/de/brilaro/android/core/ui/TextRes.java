package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A text given either as a string resource id or as a plain text, resolved against a Context when
 * shown.
 */
public final class TextRes {

    private final int          mResId;
    private final CharSequence mText;

    private TextRes(int resId, CharSequence text) {
        mResId = resId;
        mText = text;
    }

    public static TextRes from(int resId) {
        return new TextRes(resId, null);
    }

    public static TextRes from(CharSequence text) {
        return new TextRes(0, text);
    }

    public CharSequence getText(Context ctx) {
        if (mText != null) {
            return mText;
        }
        return ctx.getText(mResId);
    }

    @Override
    public String toString() {
        return mText != null ? mText.toString() : "@" + mResId;
    }
}
