package de.brilaro.android.views;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Finds the biggest text size at which a text fits into a box.
 */
final class UtilTextMeasure {

    private UtilTextMeasure() {
    }

    /** The box and the allowed sizes (pixels). */
    static final class TextFitParams {
        float minFontSize;
        float maxFontSize;
        float defFontSize;
        float maxWidth;
        float maxHeight;
        TextPaint paint;
        private TextUtils.TruncateAt mTruncateAt;

        void setTruncateAt(TextUtils.TruncateAt where) {
            mTruncateAt = where;
        }

        @Override
        public int hashCode() {
            return Objects.hash(minFontSize, maxFontSize, defFontSize, maxWidth, maxHeight, mTruncateAt,
                    paint == null ? null : paint.getTypeface());
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }

    /** The size found (in textPaint) and the text to show (shortened if nothing fitted). */
    static final class TextFit {
        final TextPaint    textPaint;
        final CharSequence text;

        TextFit(TextPaint textPaint, CharSequence text) {
            this.textPaint = textPaint;
            this.text = text;
        }
    }

    private static boolean fits(String text, TextPaint paint, float maxWidth, float maxHeight) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, (int) maxWidth))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            widest = Math.max(widest, layout.getLineWidth(i));
        }
        return layout.getHeight() <= maxHeight && widest <= maxWidth;
    }

    /**
     * The biggest size from maxFontSize down to minFontSize (in steps of one pixel) at which the
     * text fits; at minFontSize the text is shortened as truncateAt says if it still does not fit.
     * Null without sizes or without a box.
     */
    static TextFit fitText(String text, TextFitParams p) {
        if (p.paint == null || p.maxFontSize <= 0 || p.maxWidth <= 0 || p.maxHeight <= 0) {
            return null;
        }
        TextPaint paint = new TextPaint(p.paint);
        for (float size = p.maxFontSize; size >= p.minFontSize; size -= 1f) {
            paint.setTextSize(size);
            if (fits(text, paint, p.maxWidth, p.maxHeight)) {
                return new TextFit(paint, text);
            }
        }
        paint.setTextSize(p.minFontSize);
        CharSequence shown = p.mTruncateAt == null ? text : TextUtils.ellipsize(text, paint, p.maxWidth, p.mTruncateAt);
        return new TextFit(paint, shown);
    }
}
