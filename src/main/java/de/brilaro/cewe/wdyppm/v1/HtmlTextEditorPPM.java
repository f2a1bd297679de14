package de.brilaro.cewe.wdyppm.v1;

/**
 * Edits the HTML of a text area: the text is changed on a working copy and written back to the
 * area by {@link #invalidate()}.
 */
public final class HtmlTextEditorPPM {
    private final AreaHtml mArea;
    private String mText;

    private HtmlTextEditorPPM(AreaHtml area) {
        mArea = area;
        mText = area.getHtml() == null ? "" : area.getHtml();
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
    }

    /**
     * Writes the working copy into the area.
     */
    public void invalidate() {
        mArea.setHtml(mText);
    }
}
