package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.ITypeface;

import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits the HTML of a text area: the text is changed on a working copy and written back to the
 * area by {@link #invalidate()}. Setting the plain text or a style (size, colour, font,
 * alignment) makes invalidate write the text anew as one paragraph per line with that style.
 */
public final class HtmlTextEditorPPM {
    private static final Pattern FONT_SIZE_PT = Pattern.compile("font-size\\s*:\\s*([0-9.]+)pt");

    private final AreaHtml mArea;
    private String mText;

    private String mPlain;
    private boolean mStyled;
    private float mSizePt = 12f;
    private int mColor = 0xFF000000;
    private String mFontFamily;
    private String mAlign = "left";

    private HtmlTextEditorPPM(AreaHtml area) {
        mArea = area;
        mText = area.getHtml() == null ? "" : area.getHtml();
        List<Float> sizes = getSizes(Unit.POINT);
        if (!sizes.isEmpty()) {
            mSizePt = sizes.get(0);
        }
    }

    public static HtmlTextEditorPPM editHTML(AreaHtml area) {
        return new HtmlTextEditorPPM(area);
    }

    /**
     * The markup being edited.
     */
    public String getText() {
        return mText;
    }

    public void updateText(String text) {
        mText = text;
        mPlain = null;
    }

    /**
     * Replaces the text by the given plain text; its lines become paragraphs.
     */
    public void setText(String plain) {
        mPlain = plain == null ? "" : plain;
        mStyled = true;
    }

    public void setTextSize(float size, Unit unit) {
        mSizePt = size;
        mStyled = true;
    }

    /**
     * The text colour as ARGB.
     */
    public void setColor(int argb) {
        mColor = argb;
        mStyled = true;
    }

    public void setFont(ITypeface typeface) {
        mFontFamily = typeface == null ? null : typeface.getFamilyName();
        mStyled = true;
    }

    public void setAlignment(BlockElement.InlineElementLayouter.Mode mode) {
        mAlign = mode.getCssAlign();
        mStyled = true;
    }

    /**
     * The font sizes the markup uses, in order of appearance.
     */
    public List<Float> getSizes(Unit unit) {
        List<Float> r = new ArrayList<>();
        Matcher m = FONT_SIZE_PT.matcher(mText == null ? "" : mText);
        while (m.find()) {
            Float f = Float.valueOf(m.group(1));
            if (!r.contains(f)) {
                r.add(f);
            }
        }
        return r;
    }

    /**
     * Writes the working copy into the area.
     */
    public void invalidate() {
        if (mStyled) {
            String plain = mPlain != null ? mPlain : toPlain(mText);
            mText = toMarkup(plain);
            mPlain = null;
            mStyled = false;
        }
        mArea.setHtml(mText);
    }

    private static String toPlain(String markup) {
        if (markup == null) {
            return "";
        }
        String s = markup.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n");
        s = s.replaceAll("(?s)<[^>]*>", "");
        s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
        return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    private String toMarkup(String plain) {
        StringBuilder style = new StringBuilder();
        style.append("text-align:").append(mAlign).append(';');
        if (mFontFamily != null) {
            style.append("font-family:'").append(mFontFamily).append("';");
        }
        style.append("font-size:").append(String.format(Locale.ROOT, "%.2f", mSizePt)).append("pt;");
        style.append("color:").append(String.format(Locale.ROOT, "#%06x", mColor & 0xFFFFFF)).append(';');
        StringBuilder b = new StringBuilder("<html><body>");
        for (String line : plain.split("\n", -1)) {
            b.append("<p style=\"").append(style).append("\">").append(escape(line)).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
