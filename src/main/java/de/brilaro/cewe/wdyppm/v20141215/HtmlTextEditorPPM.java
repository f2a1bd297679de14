package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.ITypeface;

import de.brilaro.html.Unit;

import java.util.Locale;

/**
 * Writes a plain text with one style (size, colour, font) as the HTML of a text area of the
 * 2014-12-15 model, one paragraph per line; {@link #invalidate()} stores it in the area.
 */
public final class HtmlTextEditorPPM {
    private final AreaHtml mArea;
    private String mText = "";
    private float mSizePt = 12f;
    private int mColor = 0xFF000000;
    private String mFontFamily;

    private HtmlTextEditorPPM(AreaHtml area) {
        mArea = area;
    }

    public static HtmlTextEditorPPM editHTML(AreaHtml area) {
        return new HtmlTextEditorPPM(area);
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
    }

    public void setTextSize(float size, Unit unit) {
        mSizePt = size;
    }

    public void setColor(int argb) {
        mColor = argb;
    }

    public void setFont(ITypeface typeface) {
        mFontFamily = typeface == null ? null : typeface.getFamilyName();
    }

    public void invalidate() {
        String style = (mFontFamily == null ? "" : "font-family:'" + mFontFamily + "';")
                + String.format(Locale.ROOT, "font-size:%.2fpt;color:#%06x;", mSizePt, mColor & 0xFFFFFF);
        StringBuilder b = new StringBuilder("<html><body>");
        for (String line : mText.split("\n", -1)) {
            b.append("<p style=\"").append(style).append("\">")
                    .append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>");
        }
        mArea.setHtml(b.append("</body></html>").toString());
    }
}
