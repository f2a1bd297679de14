package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;

/**
 * The render view of a text area (also one with an address).
 */
public class PPMRHTML extends PPMRObject implements RHTML {
    private final AreaHtml mHtml;

    public PPMRHTML(AreaHtml html) {
        super(html.getArea());
        mHtml = html;
    }

    /**
     * The text area this render view shows.
     */
    public AreaHtml getDelegate() {
        return mHtml;
    }

    @Override
    public String getMarkup() {
        return mHtml.getMarkup();
    }

    @Override
    public int getBackgroundColor() {
        return mHtml.getBackgroundColor();
    }

    @Override
    public RType getType() {
        return RType.HTML;
    }

    @Override
    public boolean isEmpty() {
        return mHtml.isEmpty();
    }
}
