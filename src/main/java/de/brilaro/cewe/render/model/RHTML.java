package de.brilaro.cewe.render.model;

/**
 * A text area to render: its HTML markup and background colour (ARGB).
 */
public class RHTML extends RObject {
    private final String markup;
    private final int backgroundColor;

    public RHTML(String id, float left, float top, float width, float height, float rotation, String markup, int backgroundColor) {
        super(id, left, top, width, height, rotation);
        this.markup = markup;
        this.backgroundColor = backgroundColor;
    }

    public String getMarkup() {
        return markup;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
